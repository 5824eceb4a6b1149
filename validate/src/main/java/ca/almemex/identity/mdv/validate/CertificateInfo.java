/*
 * Summary of an X.509 certificate. The public constructor copies the issuer, subject, serial,
 * signature algorithm and validity dates from the certificate, takes the two key identifiers from
 * the caller, and turns the key-usage bits into readable names. The protected no-argument
 * constructor and setters let subclasses fill the same fields another way. ValidationResult prints
 * these values in its comment text.
 */
package ca.almemex.identity.mdv.validate;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CertificateInfo {
    /**
     * Order follows the X.509 KeyUsage bit positions that getKeyUsage indexes, so entry i names
     * bit i; for example, bits 0 and 2 set yield "Digital Signature" and "Key Encipherment".
     */
    protected static final String[] keyUses = new String[]{
        "Digital Signature",
        "Non-Repudiation",
        "Key Encipherment",
        "Data Encipherment",
        "Key Agreement",
        "Key CertSign",
        "CRL Sign",
        "Encipher Only",
        "Decipher Only"
    };

    private String issuer;
    private String subject;
    private String serial;
    private String algorithm;
    private String authorityKeyId;
    private String subjectKeyId;
    private Date validAfter;
    private Date validBefore;
    private List<String> uses;

    public CertificateInfo(X509Certificate cert, String authorityKeyId, String subjectKeyId) {
        // getName returns the RFC 2253 string form of the distinguished name.
        this.issuer = cert.getIssuerX500Principal().getName();
        this.subject = cert.getSubjectX500Principal().getName();
        // The serial is stored as the decimal text of the certificate's BigInteger serial number.
        this.serial = cert.getSerialNumber().toString();
        this.algorithm = cert.getSigAlgName();
        this.authorityKeyId = authorityKeyId;
        this.subjectKeyId = subjectKeyId;
        this.validAfter = cert.getNotBefore();
        this.validBefore = cert.getNotAfter();
        this.uses = new ArrayList<>();
        boolean[] certUses = cert.getKeyUsage();

        // getKeyUsage returns null when the certificate has no KeyUsage extension, which leaves
        // uses as an empty list rather than null.
        if(certUses != null) {
            // Only the nine named bit positions are read.
            for(int i = 0; i < keyUses.length; i++) {
                if(certUses[i]) {
                    this.uses.add(keyUses[i]);
                }
            }
        }
    }

    protected CertificateInfo() { }

    public String getIssuer() {
        return this.issuer;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getSerial() {
        return this.serial;
    }

    public String getAlgorithm() {
        return this.algorithm;
    }

    public String getAuthorityKeyId() {
        return this.authorityKeyId;
    }

    public String getSubjectKeyId() {
        return this.subjectKeyId;
    }

    public Date getValidAfter() {
        return this.validAfter;
    }

    public Date getValidBefore() {
        return this.validBefore;
    }

    public List<String> getUses() {
        return this.uses;
    }

    protected void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    protected void setSubject(String subject) {
        this.subject = subject;
    }

    protected void setSerial(String serial) {
        this.serial = serial;
    }

    protected void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    protected void setAuthorityKeyId(String authorityKeyId) {
        this.authorityKeyId = authorityKeyId;
    }

    protected void setSubjectKeyId(String subjectKeyId) {
        this.subjectKeyId = subjectKeyId;
    }

    protected void setValidAfter(Date validAfter) {
        this.validAfter = validAfter;
    }

    protected void setValidBefore(Date validBefore) {
        this.validBefore = validBefore;
    }

    protected void setUses(List<String> uses) {
        this.uses = uses;
    }
}
