/*
 * Checks a certificate against the CRL at each of its distribution points. For each URL that
 * CertValidationUtils.getCRLDistributionPoints returns, it downloads and parses the CRL.
 * CertValidationUtils.isCurrentCrlOf must then accept that CRL for the certificate, and the CRL
 * must not list the certificate. The first failure ends the check with a CertificateException; if
 * the returned collection is empty, the loop does nothing and the check passes.
 */
package ca.almemex.identity.mdv.validate.certs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Downloads the CRL at each URI distribution point of the certificate and checks that each is a
 * current CRL of the certificate's issuer and that none of them lists it.
 */
@Service
public class CrlValidationServiceImpl implements CrlValidationService {

  private static final Logger LOG = LoggerFactory.getLogger(CrlValidationServiceImpl.class);

  @Override
  public void verifyCertificateCRLs(X509Certificate cert) throws CertificateException {
    // One factory serves every point; getInstance itself throws CertificateException if no X.509
    // factory is available.
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    for (String crlUrl : CertValidationUtils.getCRLDistributionPoints(cert)) {
      LOG.debug("Checking CRL {}", crlUrl);
      X509CRL crl;
      // The stream is closed after parsing, even when parsing fails, and a network or parse
      // failure is wrapped so that callers only ever see CertificateException.
      try (InputStream in = new URL(crlUrl).openStream()) {
        crl = (X509CRL) cf.generateCRL(in);
      } catch (IOException | CRLException e) {
        throw new CertificateException("Unable to retrieve CRL from " + crlUrl, e);
      }
      // This runs before isRevoked, so a CRL of another issuer or a stale CRL fails the check
      // instead of being taken as proof that the certificate is not listed.
      if (!CertValidationUtils.isCurrentCrlOf(crl, cert)) {
        throw new CertificateException("CRL from " + crlUrl + " is not a current CRL of the certificate's issuer");
      }
      if (crl.isRevoked(cert)) {
        throw new CertificateException("Certificate with serial " + cert.getSerialNumber() + " is revoked");
      }
    }
  }
}
