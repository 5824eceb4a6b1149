/*
 * Declares the signature check the OIDC validators use: a signed JWT, a CA certificate set and a
 * key-usage flag in, certificate details out.
 */
package ca.almemex.identity.mdv.validate.oidc;

import ca.almemex.identity.mdv.validate.CertificateInfo;
import ca.almemex.identity.mdv.validate.MetadataValidationException;

import com.nimbusds.jwt.SignedJWT;

import java.security.cert.X509Certificate;
import java.util.Set;

public interface OidcSignatureValidator {

    CertificateInfo validateSignature(SignedJWT jwt, Set<X509Certificate> cacerts, boolean verifyUse)
            throws MetadataValidationException;

}
