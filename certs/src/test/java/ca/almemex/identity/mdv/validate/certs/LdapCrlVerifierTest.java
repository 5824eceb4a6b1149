/*
 * Tests LdapCrlVerifier against an in-memory LDAP directory that is started once for the class.
 * startDirectory issues five certificates from one test CA, each naming a directory entry as its
 * CRL distribution point, and revokes one of them. It stores CRLs under three of the four entry
 * names, then points a verifier at the listener. The tests check that a clean certificate passes
 * and that each failure case yields exactly one expected message through
 * MetadataValidationException. All tests share the static fields, which only startDirectory sets.
 */
package ca.almemex.identity.mdv.validate.certs;

import static org.assertj.core.api.Assertions.assertThat;

import ca.almemex.identity.mdv.validate.MetadataValidationException;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * The CRL check over LDAP, against an in-memory directory on 127.0.0.1 that holds the test CA's CRL.
 */
public class LdapCrlVerifierTest {

    /**
     * Kept so that stopDirectory can shut the listener down after all tests.
     */
    private static InMemoryDirectoryServer directory;
    private static LdapCrlVerifier verifier;
    private static X509Certificate valid;
    private static X509Certificate revoked;
    private static X509Certificate noEntry;
    private static X509Certificate foreignCrl;
    private static X509Certificate staleCrl;

    @BeforeClass
    public static void startDirectory() throws Exception {
        TestPki pki = new TestPki("CN=LDAP Test CA,O=Almemex,C=CA");
        KeyPair keys = TestPki.rsaKeys();
        // valid and revoked share the entry CRL1, which holds this CA's own CRL.
        valid = pki.issue("CN=valid,O=Almemex,C=CA", keys, KeyUsage.digitalSignature, crlPoint("cn=CRL1,o=Almemex,c=CA"));
        revoked = pki.issue("CN=revoked,O=Almemex,C=CA", keys, KeyUsage.digitalSignature, crlPoint("cn=CRL1,o=Almemex,c=CA"));
        // CRL2 is never added to the directory, so this certificate's point leads to no entry.
        noEntry = pki.issue("CN=no-entry,O=Almemex,C=CA", keys, KeyUsage.digitalSignature, crlPoint("cn=CRL2,o=Almemex,c=CA"));
        // CRL3 holds a CRL signed by a different test CA, and CRL4 holds this CA's CRL with a next
        // update already past.
        foreignCrl = pki.issue("CN=foreign-crl,O=Almemex,C=CA", keys, KeyUsage.digitalSignature, crlPoint("cn=CRL3,o=Almemex,c=CA"));
        staleCrl = pki.issue("CN=stale-crl,O=Almemex,C=CA", keys, KeyUsage.digitalSignature, crlPoint("cn=CRL4,o=Almemex,c=CA"));
        // This must come before pki.crl() is called for CRL1, because each call builds the CRL
        // from the revoked list as it stands at that moment.
        pki.revoke(revoked);

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Almemex,c=CA");
        // Port 0 lets the system pick a free port, which getListenPort reads back once listening
        // has started.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        // The base entry has to exist before the entries beneath it can be added.
        directory.add("dn: o=Almemex,c=CA", "objectClass: organization", "o: Almemex");
        directory.add(new Entry("cn=CRL1,o=Almemex,c=CA", new Attribute("objectClass", "cRLDistributionPoint"),
                new Attribute("cn", "CRL1"), new Attribute("certificateRevocationList;binary", pki.crl())));
        directory.add(new Entry("cn=CRL3,o=Almemex,c=CA", new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("cn", "CRL3"),
                new Attribute("certificateRevocationList;binary", new TestPki("CN=Other CA,O=Almemex,C=CA").crl())));
        directory.add(new Entry("cn=CRL4,o=Almemex,c=CA", new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("cn", "CRL4"),
                new Attribute("certificateRevocationList;binary", pki.crl(new Date(System.currentTimeMillis() - 60_000)))));
        directory.startListening();

        LdapContextSource source = new LdapContextSource();
        source.setUrl("ldap://127.0.0.1:" + directory.getListenPort());
        // afterPropertiesSet completes the context source's setup outside a Spring container, so
        // the template gets a usable source.
        source.afterPropertiesSet();
        // The object class passed here is the same one the CRL entries above are given.
        verifier = new LdapCrlVerifier(new LdapTemplate(source), "cRLDistributionPoint");
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    @Test
    public void passesACertificateItsCrlDoesNotList() throws Exception {
        // The test passes as long as no exception is thrown.
        verifier.verifyCertificateCrls(valid);
    }

    @Test
    public void reportsARevokedCertificateAndAPointWithoutEntry() {
        assertThat(errorsOf(revoked)).containsExactly("Revoked certificate in metadata with serial " + revoked.getSerialNumber());
        assertThat(errorsOf(noEntry)).containsExactly("Error retrieving CRL information for certificate with serial " + noEntry.getSerialNumber());
    }

    @Test
    public void refusesACrlOfAnotherIssuerOrPastItsNextUpdate() {
        // Both the wrong issuer and the past next update give the same generic message, so these
        // assertions do not tell which rule rejected each CRL.
        assertThat(errorsOf(foreignCrl)).containsExactly("CRL Retrieval Error.");
        assertThat(errorsOf(staleCrl)).containsExactly("CRL Retrieval Error.");
    }

    private static GeneralName crlPoint(String ldapDn) {
        // RFC4519Style parses the lowercase LDAP attribute names, giving a directoryName
        // GeneralName for the distribution point.
        return new GeneralName(new X500Name(RFC4519Style.INSTANCE, ldapDn));
    }

    /**
     * Turns the verifier's outcome into a list: empty on success, otherwise the errors carried by
     * MetadataValidationException. Any other exception escapes and fails the test.
     */
    private static List<String> errorsOf(X509Certificate cert) {
        try {
            verifier.verifyCertificateCrls(cert);
            return Collections.emptyList();
        } catch (MetadataValidationException e) {
            return e.getErrors();
        }
    }
}
