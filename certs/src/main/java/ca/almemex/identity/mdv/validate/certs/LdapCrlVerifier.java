/*
 * Checks a certificate's revocation status against CRLs stored in an LDAP directory. Each
 * directoryName entry in the certificate's CRL distribution points extension becomes a search
 * base. Under each base, a subtree search for entries of the configured object class runs through
 * LdapTemplate, and CRLAttributesMapper decodes each entry's binary CRL. The check ends with
 * MetadataValidationException when it fails to find, decode or match a current CRL, or when a CRL
 * lists the certificate.
 */
package ca.almemex.identity.mdv.validate.certs;

import ca.almemex.identity.mdv.validate.MetadataValidationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SearchControls;

import org.bouncycastle.asn1.x509.GeneralName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.EqualsFilter;

public class LdapCrlVerifier implements CrlVerifier {

  /**
   * Per instance rather than static, so the inner CRLAttributesMapper can log through it.
   */
  final Logger logger = LoggerFactory.getLogger(LdapCrlVerifier.class);

  private final LdapTemplate ldapTemplate;
  private final String crlObjectClass;

  /**
   * crlObjectClass is the objectclass value an entry must carry to be returned by each search.
   */
  public LdapCrlVerifier(LdapTemplate ldapTemplate, String crlObjectClass) {
    this.ldapTemplate = ldapTemplate;
    this.crlObjectClass = crlObjectClass;
  }

  @Override
  public void verifyCertificateCrls(X509Certificate cert) throws MetadataValidationException {
    List<String> crlDistPoints = null;
    try {
      // directoryName entries, rendered as DN strings, serve as LDAP search bases.
      crlDistPoints = CertValidationUtils.getCRLDistributionPoints(cert, GeneralName.directoryName);
    } catch (Exception e) {
      // Any failure is reported with one generic message and without its cause. This includes an
      // extension that is absent or has no directoryName entries.
      throw new MetadataValidationException("Error retrieving CRL distribution point information from certificate.");
    }

    for (String crlDistPoint : crlDistPoints) {

      // For a class value of cRLDistributionPoint, encode() yields
      // (objectclass=cRLDistributionPoint).
      EqualsFilter filter = new EqualsFilter("objectclass", crlObjectClass);
      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // Null asks for all attributes of each entry, which includes the binary CRL attribute the
      // mapper reads.
      searchControls.setReturningAttributes(null);
      // The limit is in milliseconds, so each search may run for up to eight seconds.
      searchControls.setTimeLimit(8000);

      List<X509CRL> crlList;
      try {
        // Each matching entry is mapped to one X509CRL. An exception from the mapper ends the
        // whole search instead of skipping that entry.
        crlList = ldapTemplate.search(crlDistPoint, filter.encode(), searchControls, new CRLAttributesMapper());
        // Only a current CRL of the certificate's issuer can tell whether it is revoked.
        crlList.removeIf(crl -> !CertValidationUtils.isCurrentCrlOf(crl, cert));
      } catch(NameNotFoundException e) {
        // Only a missing search base is translated here. Other LDAP errors propagate as Spring's
        // unchecked exceptions.
        throw new MetadataValidationException("Error retrieving CRL information for certificate with serial " + cert.getSerialNumber());
      }

      // Every distribution point must yield at least one current CRL of the issuer. The certificate
      // counts as revoked if any of them lists it.
      if (crlList == null || crlList.isEmpty()) {
        throw new MetadataValidationException("CRL Retrieval Error.");
      }

      // isRevoked looks up the certificate's serial number in the CRL. The first match ends the
      // method, and later distribution points are not searched.
      for (X509CRL crl : crlList) {
        if (crl.isRevoked(cert)) {
          throw new MetadataValidationException("Revoked certificate in metadata with serial " + cert.getSerialNumber());
        }
      }
    }
  }

  /**
   * An inner, non-static class, so it shares the enclosing verifier's logger. Each search creates
   * a new instance.
   */
  public class CRLAttributesMapper implements AttributesMapper<X509CRL> {
    private static final String GET_FAILED = "Failed to get CRL attribute from LDAP";
    private static final String MAPPING_FAILED = "Error mapping CRL attributes";

    @Override
    public X509CRL mapFromAttributes(Attributes attrs) throws NamingException  {
      try {
        // get() returns the attribute's first value. A missing attribute makes attrs.get return
        // null, and the resulting NullPointerException is caught below and reported as
        // NoSuchAttributeException.
        byte[] val = (byte[])attrs.get("certificateRevocationList;binary").get();
        if (val == null || val.length == 0) {
          logger.error(GET_FAILED);
          throw new InvalidAttributeValueException(GET_FAILED);
        }

        InputStream inStream = new ByteArrayInputStream(val);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // An X.509 factory accepts DER or PEM encoded bytes, and the CRL objects it produces are
        // X509CRL.
        return (X509CRL) cf.generateCRL(inStream);

      } catch (CertificateException | CRLException e) {
        // The cause is logged, but the rethrown InvalidAttributeValueException carries only the
        // fixed message.
        logger.error(MAPPING_FAILED, e);
        throw new InvalidAttributeValueException(MAPPING_FAILED);
      } catch (NullPointerException e) {
        logger.error(MAPPING_FAILED, e);
        throw new NoSuchAttributeException(GET_FAILED);
      }
    }
  }
}
