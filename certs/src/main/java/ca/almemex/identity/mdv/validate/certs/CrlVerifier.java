/*
 * Declares a revocation check that rejects a certificate by throwing MetadataValidationException.
 */
package ca.almemex.identity.mdv.validate.certs;

import ca.almemex.identity.mdv.validate.MetadataValidationException;

import java.security.cert.X509Certificate;

public interface CrlVerifier {
  void verifyCertificateCrls (X509Certificate cert) throws MetadataValidationException;
}
