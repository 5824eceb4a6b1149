package ca.almemex.identity.mdv.validate.certs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class CertValidationUtils {
  public static final int CERT_SIGN = 0;
  public static final int CERT_ENC = 2;
  private static final String NO_CRL_DP_ERROR = "Unable to retrieve crl distribution points extension";
  private static final Logger LOG = LoggerFactory.getLogger(CertValidationUtils.class);

  static {
    // Sets the process-wide default X500Name style when the class loads. This affects how
    // directoryName CRL points are rendered as strings.
    X500Name.setDefaultStyle(RFC4519Style.INSTANCE);
  }

  private CertValidationUtils () {}

  /**
   * Whether the CRL can tell the certificate's revocation status: it is issued by the certificate's
   * issuer, and current, its thisUpdate past and its nextUpdate, when given, not yet.
   */
  public static boolean isCurrentCrlOf(X509CRL crl, X509Certificate cert) {
    Date now = new Date();
    return crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal()) && !crl.getThisUpdate().after(now)
        && (crl.getNextUpdate() == null || !crl.getNextUpdate().before(now));
  }

  /**
   * Checks that certificate is signed by self (is root cert). Used to determine if certificate is trust anchor.
   * @param cert Certificate to check
   * @return true if self-signed
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   */
  public static boolean isSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
    // The certificate is verified with its own public key. A signature or key mismatch means it is
    // not self-signed, and any other failure propagates.
    try {

      PublicKey key = cert.getPublicKey();
      cert.verify(key);
      return true;
    } catch (SignatureException | InvalidKeyException sigEx) {
      return false;
    }
  }

  /**
   * Splits certificates by self-signature. The output sets are only added to and never cleared.
   */
  public static void sortCerts(Set<X509Certificate> allCerts,
      Set<X509Certificate> rootCerts,
      Set<X509Certificate> intermediateCerts) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
    Assert.notNull(allCerts, "Certificate set must not be null");
    Assert.notNull(rootCerts, "Root certificate set must not be null");
    Assert.notNull(intermediateCerts, "Intermediate certificate set must not be null");

    for (X509Certificate cert : allCerts) {
      if (isSelfSigned(cert)) {
        rootCerts.add(cert);
      } else {
        intermediateCerts.add(cert);
      }
    }
  }

  public static String getAuthorityKeyIdentifier(X509Certificate cert) {
    byte[] aki = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
    // Assumes the authority key identifier extension is present. getExtensionValue returns the DER
    // OCTET STRING wrapper, which is unwrapped here.
    AuthorityKeyIdentifier authorityKeyId = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(aki).getOctets());
    String keyId = authorityKeyId.toASN1Primitive().toString();
    // Keeps the text from the first '#' up to, but not including, the last ']', so the result
    // starts with '#'. If either character is missing, substring throws.
    return keyId.substring(keyId.indexOf('#'), keyId.lastIndexOf(']'));
  }

  public static String getSubjectKeyIdentifier(X509Certificate cert) {
    byte[] ski = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
    SubjectKeyIdentifier subjectKeyId = SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(ski).getOctets());
    // Unlike the authority variant, this returns the whole string form without trimming, so the
    // two results are not formatted alike.
    return subjectKeyId.toASN1Primitive().toString();
  }

  /**
   * Recurses into subdirectories and reads only the first certificate in each file. Files that do
   * not parse are skipped with a warning.
   */
  public static Set<X509Certificate> loadCertificatesFromDirectory(File directory) throws CertificateException, IOException {
    Set<X509Certificate> certs = new HashSet<>();
    LOG.debug("Loading certificates from directory {}", directory.getCanonicalPath());
    loadCertificatesFromDirectory(directory, certs);
    return certs;
  }

  private static Set<X509Certificate> loadCertificatesFromDirectory(File directory, Set<X509Certificate> certs) throws CertificateException, IOException {
    // listFiles returns null for a path that is not a directory or cannot be read, so such a path
    // adds nothing.
    if (directory == null || directory.listFiles() == null)
      return certs;
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    for (final File certFile : directory.listFiles()) {
      if (certFile.isDirectory()) {
        LOG.debug("Loading certificates from directory {}", certFile.getCanonicalPath());
        loadCertificatesFromDirectory(certFile, certs);
        continue;
      }
      LOG.debug("Loading certificate from file {}", certFile.getCanonicalPath());


      try (InputStream in = new FileInputStream(certFile)) {
        try {
          X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
          certs.add(cert);
        } catch (CertificateException e) {
          // skip this file
          LOG.warn("File {} could not be parsed as a certificate, skipping", certFile.getCanonicalPath());
          continue;
        }
      }

    }

    return certs;
  }

  /**
   * Get a list of CRL addresses from the crl distribution points extension in the certificate
   * @param cert Certificate to examine
   * @return List of CRL addresses from the crl distribution points extension in the certificate
   * @throws CertificateException If unable to retrieve or parse the crl distribution points extension
   */
  public static List<String> getCRLDistributionPoints(X509Certificate cert) throws CertificateException {
    return getCRLDistributionPoints(cert, GeneralName.uniformResourceIdentifier);
  }

  /**
   * Get a list of CRL addresses of the given general name type from the crl distribution points extension.
   * @param cert Certificate to examine
   * @param generalNameTagNo
   *    0 = otherName,
   *    1 = rfc822Name,
   *    2 = DNSName,
   *    3 = x400Address,
   *    4 = directoryName,
   *    5 = EDIPartyName,
   *    6 = URI,
   *    7 = iPAddress,
   *    8 = registeredID,
   * @return List of CRL addresses with the given general name type
   * @throws CertificateException If unable to retrieve or parse the crl distribution points extension
   */
  public static List<String> getCRLDistributionPoints(X509Certificate cert, int generalNameTagNo) throws CertificateException {
    List<String> crlUrls = new ArrayList<>();
    ASN1Primitive primitive = null;

    try {
      // The extension bytes arrive wrapped in an OCTET STRING. getAsn1Value unwraps them and
      // returns null if the extension is absent.
      primitive = getAsn1Value(cert.getExtensionValue(Extension.cRLDistributionPoints.getId()));

      if (primitive == null)
        throw new CertificateException(NO_CRL_DP_ERROR);

      CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(primitive);
      DistributionPoint[] distributionPoints = crlDistPoint.getDistributionPoints();

      for (DistributionPoint distributionPoint : distributionPoints) {
        crlUrls.addAll(getCrlUrls(distributionPoint, generalNameTagNo));
      }

    } catch (IOException e) {
      throw new CertificateException(NO_CRL_DP_ERROR);
    }

    // A missing extension, unparsable data and no names of the requested type all throw the same
    // message. Callers never receive an empty list.
    if (crlUrls.isEmpty())
      throw new CertificateException(NO_CRL_DP_ERROR);

    return crlUrls;
  }

  private static List<String> getCrlUrls(DistributionPoint distributionPoint, int generalNameTagNo) {
    List<String> crlUrls = new ArrayList<>();
    DistributionPointName dpn = distributionPoint.getDistributionPoint();

    // Only fullName distribution points are read. Points given as nameRelativeToCRLIssuer
    // contribute nothing.
    if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME) {
      GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();


      for (GeneralName genName : genNames) {
        if (genName.getTagNo() != generalNameTagNo)
          continue;
        String url;
        // A directoryName is rendered with the default style set above. Every other tag is read as
        // an IA5String, which holds only for rfc822Name, DNSName and URI.
        if (generalNameTagNo == GeneralName.directoryName) {
          X500Name name = (X500Name) genName.getName();
          url = name.toString();
        } else {
          url = DERIA5String.getInstance(genName.getName()).getString();
        }
        crlUrls.add(url);
      }
    }
    return crlUrls;

  }

  /**
   * There are two reads: first the outer OCTET STRING returned by getExtensionValue, then the
   * extension's own DER value inside it.
   */
  private static ASN1Primitive getAsn1Value(byte[] ext) throws IOException {
    if (ext == null)
      return null;
    // convert to inputstream
    try (ASN1InputStream asnByteStream = new ASN1InputStream(
        new ByteArrayInputStream(ext))) {
      ASN1Primitive derObjCrlDP = asnByteStream.readObject();
      // Throws ClassCastException if the outer value is not a DER octet string.
      DEROctetString dosCrlDP = (DEROctetString) derObjCrlDP;
      byte[] crldpExtOctets = dosCrlDP.getOctets();

      try (ASN1InputStream asnOctStream = new ASN1InputStream(
          new ByteArrayInputStream(crldpExtOctets)
      )) {
        return asnOctStream.readObject();
      }

    }
  }
}
