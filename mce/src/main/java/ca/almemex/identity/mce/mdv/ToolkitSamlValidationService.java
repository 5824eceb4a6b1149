/*
 * Makes the signature steps of SAML metadata validation conditional. Both overrides call the
 * parent service only when the EntityDescriptor reports itself as signed. Unsigned metadata
 * therefore passes these two steps without error, while signed metadata still gets the parent's
 * full checks.
 */
package ca.almemex.identity.mce.mdv;

import ca.almemex.identity.mdv.validate.MetadataValidationException;
import ca.almemex.identity.mdv.validate.ValidationResult;
import ca.almemex.identity.mdv.validate.saml.SamlValidationServiceImpl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.validation.ValidationException;

public class ToolkitSamlValidationService extends SamlValidationServiceImpl {
    @Override
    public void validateSignature(EntityDescriptor metadata) throws MetadataValidationException, CertificateException, ValidationException {
        // For unsigned metadata the method returns normally, which a caller cannot tell apart from
        // a passing signature.
        if (metadata.isSigned()) {
            super.validateSignature(metadata);
        }
    }

    @Override
    protected void validateSignatureCertificate(EntityDescriptor md, ValidationResult.Builder resultBuilder, Set<X509Certificate> cacerts, boolean verifyUse, boolean foreignCerts) {
        // When skipped, nothing is added to resultBuilder, so unsigned metadata leaves no
        // certificate findings in the result.
        if (md.isSigned()) {
            super.validateSignatureCertificate(md, resultBuilder, cacerts, verifyUse, foreignCerts);
        }
    }
}
