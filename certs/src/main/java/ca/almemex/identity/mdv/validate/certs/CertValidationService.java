/*
 * Declares certificate checks that signal a failed check by throwing MetadataValidationException:
 * PKIX validation against a set of CA certificates, and a separate check for foreign certificates.
 */
package ca.almemex.identity.mdv.validate.certs;

import ca.almemex.identity.mdv.validate.MetadataValidationException;

import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

public interface CertValidationService {
  CertPathValidatorResult validateCert(X509Certificate cert, Set<X509Certificate> cacerts) throws MetadataValidationException;
  /**
   * validateCrl chooses whether revocation is checked through CRLs during path validation.
   */
  CertPathValidatorResult validateCert(X509Certificate cert, Set<X509Certificate> cacerts, boolean validateCrl) throws MetadataValidationException;
  void validateForeignCert(X509Certificate cert) throws MetadataValidationException, CertificateException;
}
