/*
 * Replaces the parent service's chain validation with a check of the certificate on its own. Both
 * validateCert overloads end in validateForeignCert and never use the supplied CA set or CRL flag.
 * A CertificateException from that check becomes a MetadataValidationException that carries only
 * the original message.
 */
package ca.almemex.identity.mce.mdv;

import ca.almemex.identity.mdv.validate.MetadataValidationException;
import ca.almemex.identity.mdv.validate.certs.CertValidationServiceImpl;
import ca.almemex.identity.mdv.validate.certs.CrlValidationService;

import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

public class ToolkitCertificateValidator extends CertValidationServiceImpl {
    public ToolkitCertificateValidator(CrlValidationService crlValidationService) {
        super(crlValidationService);
    }

    @Override
    public CertPathValidatorResult validateCert(X509Certificate cert, Set<X509Certificate> cacerts) throws MetadataValidationException {
        try {
            validateForeignCert(cert);
            // No certificate path is built, so success is signalled by returning null rather than
            // a CertPathValidatorResult.
            return null;
        } catch (CertificateException e) {
            // Only the message text is kept; the CertificateException is not attached as the
            // cause.
            throw new MetadataValidationException(e.getMessage());
        }
    }

    @Override
    public CertPathValidatorResult validateCert(X509Certificate cert, Set<X509Certificate> cacerts, boolean crlCheck) throws MetadataValidationException {
        // The crlCheck flag is dropped, so asking for a CRL check gives the same outcome as not
        // asking.
        return validateCert(cert, cacerts);
    }
}
