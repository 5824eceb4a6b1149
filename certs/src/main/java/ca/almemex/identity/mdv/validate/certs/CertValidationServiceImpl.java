/*
 * Validates X.509 certificates found in metadata. validateCert rejects self-signed certificates,
 * then runs PKIX validation of a one-certificate path against the given CA set, optionally with
 * CRL-only revocation checking. validateForeignCert instead gathers findings from a self-signed
 * test and from the injected CrlValidationService, and reports them together. In validateCert,
 * failures are logged and built by mdvException before they are thrown; the injected CRL service
 * is the only shared state.
 */
package ca.almemex.identity.mdv.validate.certs;

import ca.almemex.identity.mdv.validate.MetadataValidationException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring-managed. The CrlValidationService comes in through the constructor and is used only by
 * validateForeignCert.
 */
@Service
public class CertValidationServiceImpl implements CertValidationService {

  private static final Logger log = LoggerFactory.getLogger(CertValidationServiceImpl.class);

  private final CrlValidationService crlValidationService;

  public CertValidationServiceImpl(CrlValidationService crlValidationService) {
    this.crlValidationService = crlValidationService;
  }

  @Override
  public CertPathValidatorResult validateCert(X509Certificate cert, Set<X509Certificate> cacerts) throws MetadataValidationException {
    // The two-argument form always turns revocation checking on, so a caller must pass crlCheck
    // false to skip it.
    return validateCert(cert, cacerts, true); // validate crl by default
  }

  @Override
  public CertPathValidatorResult validateCert(X509Certificate cert, Set<X509Certificate> cacerts, boolean crlCheck) throws MetadataValidationException {

    try {
      // A self-signed certificate would be its own root, so it is rejected before any path work is
      // done.
      if (CertValidationUtils.isSelfSigned(cert)) {
        throw new MetadataValidationException("Certificate is self-signed.");
      }
    } catch (CertificateException e) {
      throw mdvException("Error parsing certificate");
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      log.debug("Error occurred verifying certificate signature", e);
      throw mdvException("Unable to verify certificate signature");
    }

    CertPath certPath;
    CertPathValidator certPathValidator;
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // The path holds only cert itself. Validation therefore succeeds only when cert is signed
      // directly by one of the trust anchors built below.
      certPath = cf.generateCertPath(Collections.singletonList(cert));
      certPathValidator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
    } catch (CertificateException | NoSuchAlgorithmException e) {
      log.debug("Error generating certification path", e);
      throw mdvException("A problem occurred validating the certification path");
    }

    // Every certificate in cacerts, whether root or intermediate, becomes a trust anchor. An empty
    // cacerts makes the PKIXParameters constructor throw InvalidAlgorithmParameterException, which
    // is reported as a loading problem.
    Set<TrustAnchor> trustAnchors = cacerts.stream()
        .map(trustedCert -> new TrustAnchor(trustedCert, null))  // no name constraints
        .collect(Collectors.toSet());

    PKIXParameters params;

    try {
      params = new PKIXParameters(trustAnchors);
      // The same certificates are also exposed to the validator and its checkers through a
      // Collection CertStore from the SUN provider.
      CertStore certStore = CertStore.getInstance("Collection",
          new CollectionCertStoreParameters(cacerts), "SUN");
      params.addCertStore(certStore);
    } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException |
        NoSuchProviderException e) {
      log.debug("Error loading trusted certificates", e);
      throw mdvException("A problem occurred loading trusted certificates");
    }

    // With crlCheck, the validator's revocation checker uses CRLs and may not fall back to OCSP,
    // so an undeterminable status fails validation. Without crlCheck, revocation is switched off,
    // because PKIX checks revocation by default.
    if (crlCheck) {
      PKIXRevocationChecker rc = (PKIXRevocationChecker) certPathValidator.getRevocationChecker();
      rc.setOptions(new HashSet<>(Arrays.asList(PKIXRevocationChecker.Option.PREFER_CRLS,
          PKIXRevocationChecker.Option.NO_FALLBACK)));
      params.addCertPathChecker(rc);
    } else {
      params.setRevocationEnabled(false);
    }

    try {
      return certPathValidator.validate(certPath, params);
    } catch (CertPathValidatorException e) {
      // Path failures, such as an untrusted issuer, an expired certificate or a revoked one, reach
      // the caller with the validator's message appended.
      throw mdvException("Failed to establish certification path for certificate: "
          + e.getMessage());
    } catch (InvalidAlgorithmParameterException e) {
      log.debug("Error validating cert path", e);
      throw mdvException("A problem occurred attempting to validate the certification path");
    }
  }

  /**
   * Logs at error level and returns the exception rather than throwing it, so call sites can write
   * throw mdvException(...).
   */
  private MetadataValidationException mdvException(String error) {
    log.error("Validation exception: {}", error);
    return new MetadataValidationException(error);
  }

  @Override
  public void validateForeignCert(X509Certificate cert) throws MetadataValidationException, CertificateException {

    // Findings are collected instead of thrown one at a time. For example, a self-signed
    // certificate whose CRLs cannot be verified yields two messages in a single exception.
    List<String> errors = new ArrayList<>();

    try {
      // check if metadata root cert is self sign
      if (CertValidationUtils.isSelfSigned(cert)) {
        errors.add("Certificate is self-signed.");
      }
    } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException e) {
      // A failure to run the self-signed test is not recorded as a finding. It is rethrown as a
      // CertificateException and stops the method before the CRL check.
      throw new CertificateException(e);
    }
    try {
      crlValidationService.verifyCertificateCRLs(cert);
    } catch (CertificateException e) {
      // Only a CertificateException from the CRL service is recorded, and its message becomes part
      // of the finding.
      errors.add("Unable to verify CRL revocation status: " +  e.getMessage());
    }

    // The method returns normally only when neither check produced a finding.
    if (!errors.isEmpty())
      throw new MetadataValidationException(errors);


  }

}
