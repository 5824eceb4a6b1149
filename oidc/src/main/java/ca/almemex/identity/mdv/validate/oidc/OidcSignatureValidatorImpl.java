/*
 * Verifies a JWT signature with keys carried inside the JWT, then checks the signing key's
 * certificate. validateSignature reads the "jwks" claim through getKeys, narrows it with a matcher
 * built from the JWS header, and tries each matching asymmetric key until one verifies. That key's
 * first x5c certificate is then checked against the CA set and, when asked, for key usage. Only
 * RSA-family algorithms are accepted, and each failure is logged and thrown as a
 * MetadataValidationException.
 */
package ca.almemex.identity.mdv.validate.oidc;

import ca.almemex.identity.mdv.validate.CertificateInfo;
import ca.almemex.identity.mdv.validate.MetadataValidationException;
import ca.almemex.identity.mdv.validate.certs.CertValidationService;
import ca.almemex.identity.mdv.validate.certs.CertValidationUtils;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.proc.JWSVerifierFactory;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;

import java.security.Key;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OidcSignatureValidatorImpl implements OidcSignatureValidator {

    private static final Logger LOG = LoggerFactory.getLogger(OidcSignatureValidatorImpl.class);

    @Autowired
    private CertValidationService certService;

    @Override
    public CertificateInfo validateSignature(SignedJWT jwt, Set<X509Certificate> cacerts, boolean verifyUse) throws MetadataValidationException {

        Base64URL signature = jwt.getSignature();
        if (signature == null)
            throw mdvException("Metadata is unsigned");

        try {
            JWKSet keys = getKeys(jwt);

            JWSVerifierFactory factory = new DefaultJWSVerifierFactory();

            // Keys are tried in set order, and the first whose public key verifies decides which
            // certificate is checked; an unsupported algorithm throws from the matcher before any
            // key is tried.
            for (JWK jwk : selectJWK(jwt.getHeader(), keys)) {
                Key key = null;
                // Symmetric keys give no public key and are skipped, so a set holding only such
                // keys ends in "Unable to verify signature".
                if (jwk instanceof AsymmetricJWK) {
                    KeyPair keyPair = ((AsymmetricJWK)jwk).toKeyPair();
                    key = keyPair.getPublic();
                }

                if (key == null)
                    continue;
                JWSVerifier signatureVerifier = factory.createJWSVerifier(jwt.getHeader(), key);

                if (signatureVerifier.verify(jwt.getHeader(), jwt.getSigningInput(), signature)) {
                    return verifySignatureCert(jwk, cacerts, verifyUse);
                }
            }
            // Reached when no key matched the header or none of the matching keys verified the
            // signature.
            throw mdvException("Unable to verify signature");
        } catch (JOSEException e) {
            // JOSEException comes from key conversion, verifier creation or verification, e.g. a
            // malformed key.
            throw mdvException("Unable to verify signature: " + e.getMessage());
        }
    }

    private CertificateInfo verifySignatureCert(JWK jwk, Set<X509Certificate> cacerts, boolean verifyUse)
            throws MetadataValidationException {
        // The certificate comes only from the key's x5c chain, so a key without a chain fails even
        // after a valid signature.
        List<X509Certificate> signatureCertChain = jwk.getParsedX509CertChain();
        if (signatureCertChain == null || signatureCertChain.isEmpty())
            throw mdvException("No certificate associated with signature key");

        X509Certificate signatureCert = jwk.getParsedX509CertChain().get(0);

        if (signatureCert == null)
            throw mdvException("Unable to find signature cert");

        // Check the cert chain
        certService.validateCert(signatureCert, cacerts);

        boolean[] use = signatureCert.getKeyUsage();
        // getKeyUsage returns null when the certificate lacks the extension, so with verifyUse set
        // such a certificate fails, as does one whose flag at CertValidationUtils.CERT_SIGN is
        // false.
        if (verifyUse && (use == null || !use[CertValidationUtils.CERT_SIGN])) {
            throw mdvException("Signature certificate does not contain the key usage extension or use does not " +
                    "include signing.");
        }

        return new CertificateInfo(signatureCert,
                CertValidationUtils.getAuthorityKeyIdentifier(signatureCert),
                CertValidationUtils.getSubjectKeyIdentifier(signatureCert));
    }

    private MetadataValidationException mdvException(String error) {
        LOG.error("Validation Error: {}", error);
        return new MetadataValidationException(error);
    }

    private JWKSet getKeys(SignedJWT jwt) throws MetadataValidationException {
        try {
            // Keys come from the JWT's own "jwks" claim, so trust rests on the certificate check
            // that follows the signature match.
            JWKSet keys = JWKSet.parse(jwt.getJWTClaimsSet().getJSONObjectClaim("jwks"));
            // A claim with an empty "keys" array is rejected here rather than left to fail key
            // matching.
            if (keys == null || keys.getKeys().isEmpty())
                throw mdvException("JWT must contain a key for signature validation");

            return keys;
        } catch (NullPointerException | ParseException e) {
            // either of these means there is no keyset
            throw mdvException("Unable to parse a JWKSet for signature validation");
        }
    }

    private List<JWK> selectJWK(JWSHeader header, JWKSet keys) throws MetadataValidationException {
        JWKMatcher matcher = createJWKMatcher(header);

        if (matcher == null) {
            // In this case, there is no selectable key due to insufficient signature header parameters
            return Collections.emptyList();
        }

        return new ImmutableJWKSet(keys).get(new JWKSelector(matcher), null);
    }

    private JWKMatcher createJWKMatcher(final JWSHeader jwsHeader) throws MetadataValidationException {
        // The processing rules depend on the algorithm family
        if (JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm())) {
            // Candidates must have the algorithm's key type and match the key ID and SHA-256
            // thumbprint named in the header; their use must be signing or absent, and their
            // algorithm the header's or absent.
            return new JWKMatcher.Builder()
                    .keyType(KeyType.forAlgorithm(jwsHeader.getAlgorithm()))
                    .keyID(jwsHeader.getKeyID())
                    .keyUses(KeyUse.SIGNATURE, null)
                    .algorithms(jwsHeader.getAlgorithm(), null)
                    .x509CertSHA256Thumbprint(jwsHeader.getX509CertSHA256Thumbprint())
                    .build();
        }
        throw mdvException("Unsupported signing algorithm");
    }
}
