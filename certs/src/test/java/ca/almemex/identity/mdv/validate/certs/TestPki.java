package ca.almemex.identity.mdv.validate.certs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test CA: issues RSA certificates with key usage, key identifiers and a CRL distribution point,
 * and serves its CRL over HTTP on 127.0.0.1 at {@link #crlUrl}.
 */
public class TestPki {
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, held as a long so that 365 * DAY does
     * not overflow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Seeded with the current time and incremented before each use, so serials are unique within a
     * JVM run across all TestPki instances.
     */
    private static final AtomicLong SERIALS = new AtomicLong(System.currentTimeMillis());

    public final KeyPair caKeys = rsaKeys();
    public final X509Certificate caCert;
    public final String crlUrl;
    /**
     * Read each time a CRL is built, so every CRL lists every certificate revoked so far.
     */
    private final List<X509Certificate> revoked = new ArrayList<>();

    public TestPki(String caName) throws Exception {
        // Issuer and subject share one name and one key pair, so the CA certificate is
        // self-signed; it has no CRL point and is marked as a CA.
        caCert = sign(caName, caKeys, name(caName), caKeys, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, true);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The CRL is built per request rather than once, so a later revoke shows in the next
        // download.
        server.createContext("/ca.crl", exchange -> {
            byte[] body = crl();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port picked by the system for the address above is read back here to form the URL.
        crlUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl";
    }

    public static KeyPair rsaKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA keys; the checked exception is wrapped as unchecked so callers need no
            // handling.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for keys, issued by this CA, whose CRL is at crlUrl. */
    public X509Certificate issue(String subject, KeyPair keys, int keyUsage) throws Exception {
        // The URI GeneralName points at this CA's own HTTP CRL endpoint.
        return issue(subject, keys, keyUsage, new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
    }

    public X509Certificate issue(String subject, KeyPair keys, int keyUsage, GeneralName crlPoint) throws Exception {
        // The issuer name comes from the CA certificate's encoded subject, so the issued
        // certificate's issuer matches that subject in its exact encoding.
        return sign(subject, keys, X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), caKeys, keyUsage,
                crlPoint, false);
    }

    /** A certificate signed with its own key. */
    public static X509Certificate selfSigned(String subject, KeyPair keys, int keyUsage, String crlUrl) throws Exception {
        // Static, so no CA is involved: the name and the signing key both come from the subject,
        // and the given crlUrl is used as is.
        return sign(subject, keys, name(subject), keys, keyUsage, new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl), false);
    }

    public void revoke(X509Certificate cert) {
        revoked.add(cert);
    }

    /** The CA's CRL, DER encoded, listing the revoked certificates. */
    public byte[] crl() throws IOException {
        // Next update one day ahead, so this CRL stays current for a day.
        return crl(new Date(System.currentTimeMillis() + DAY));
    }

    /** The CA's CRL, issued a day ago, with the given next update. */
    public synchronized byte[] crl(Date nextUpdate) throws IOException {
        try {
            // A thisUpdate one day in the past keeps the CRL valid even when the checking clock
            // lags behind.
            X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(caCert, new Date(System.currentTimeMillis() - DAY));
            builder.setNextUpdate(nextUpdate);
            for (X509Certificate cert : revoked) {
                // Each entry's revocation date is the moment the CRL is built, with reason key
                // compromise.
                builder.addCRLEntry(cert.getSerialNumber(), new Date(), CRLReason.keyCompromise);
            }
            // The authority key identifier, taken from the CA certificate, lets a checker tie the
            // CRL to the CA's key.
            builder.addExtension(Extension.authorityKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
            X509CRL crl = new JcaX509CRLConverter().getCRL(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
            return crl.getEncoded();
        } catch (GeneralSecurityException | org.bouncycastle.operator.OperatorCreationException e) {
            // Signing failures are rethrown as IOException, the only checked exception this method
            // declares.
            throw new IOException(e);
        }
    }

    /**
     * Writes any object that JcaPEMWriter supports, such as a certificate, as PEM text; closing
     * the writer flushes it before the text is read.
     */
    public static String pem(Object object) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    /** Read as X500Principal reads it, whatever X500Name's default style is. */
    private static X500Name name(String dn) {
        return X500Name.getInstance(new X500Principal(dn).getEncoded());
    }

    private static X509Certificate sign(String subject, KeyPair keys, X500Name issuer, KeyPair issuerKeys, int keyUsage,
            GeneralName crlPoint, boolean ca) throws Exception {
        // Valid from one day ago to 365 days ahead, that is now − 86,400,000 ms to now +
        // 31,536,000,000 ms.
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(SERIALS.incrementAndGet()), new Date(now - DAY), new Date(now + 365 * DAY),
                name(subject), keys.getPublic());
        JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
        // Key usage is marked critical, so a verifier that cannot process it must reject the
        // certificate.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        builder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(keys.getPublic()));
        // Built from the issuer's public key; for the self-signed CA this gives the same key
        // identifier as its subject key identifier.
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                extensions.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (crlPoint != null) {
            DistributionPoint point = new DistributionPoint(
                    new DistributionPointName(new GeneralNames(crlPoint)), null, null);
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {point}));
        }
        // Signed with the issuer's private key using SHA-256 with RSA.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }
}
