package ca.almemex.identity.mdv.validate.certs;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Checks a certificate against a Certificate Revocation List (CRL) to verify
 * that it has not been revoked.
 */
public interface CrlValidationService {
  /**
   * Implementations report failures as CertificateException. validateForeignCert adds its message
   * to the CRL error text.
   */
  void verifyCertificateCRLs(X509Certificate x509Certificate) throws CertificateException;
}
