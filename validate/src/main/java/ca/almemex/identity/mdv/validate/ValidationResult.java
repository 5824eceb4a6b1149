/*
 * Record of one validation run, plus its builder. Validators create a Builder with client,
 * environment, filename, bytes and user, add entity details, certificates, errors and warnings
 * while checking the file, then call build. build timestamps the record, derives a serial from a
 * SHA-256 hash of the bytes and freezes the messages. The JSON creator restores stored records.
 * getResultStatus classifies a record from its message lists, and toCommentString renders it as
 * marked-up text.
 */
package ca.almemex.identity.mdv.validate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.springframework.util.StringUtils;

public class ValidationResult {
    private final String user;
    private final Date date;
    private final String client;
    private final String environment;
    private final String filename;
    private final String jiraKey;
    private final String jiraLink;
    private final String serial;
    private final String entityId;
    private final String protocol;
    private final String entityType;
    /**
     * Holds the raw metadata bytes; getData returns this same array and getBase64EncodedData
     * encodes it.
     */
    private final byte[] data;
    private final CertificateInfo signatureCertificate;
    private final CertificateInfo signingCertificate;
    private final CertificateInfo encryptionCertificate;
    private final List<String> validationErrors;
    private final List<String> validationWarnings;

    /**
     * Jackson entry point: data is read as Base64 text and decoded before delegating, and a
     * missing protocol or entity type falls back to defaults in the main constructor.
     */
    @JsonCreator
    protected ValidationResult(@JsonProperty("user") String user,
                               @JsonProperty("date") Date date,
                               @JsonProperty("client") String client,
                               @JsonProperty("environment") String environment,
                               @JsonProperty("filename") String filename,
                               @JsonProperty("jiraKey") String jiraKey,
                               @JsonProperty("jiraLink") String jiraLink,
                               @JsonProperty("serial") String serial,
                               @JsonProperty("entityId") String entityId,
                               @JsonProperty("protocol") String protocol,
                               @JsonProperty("entityType") String entityType,
                               @JsonProperty("data") String data,
                               @JsonProperty("signatureCertificate") CertificateInfo signatureCertificate,
                               @JsonProperty("signingCertificate") CertificateInfo signingCertificate,
                               @JsonProperty("encryptionCertificate") CertificateInfo encryptionCertificate,
                               @JsonProperty("validationErrors") List<String> validationErrors,
                               @JsonProperty("validationWarnings") List<String> validationWarnings) {
        this(user, date, client, environment, filename, jiraKey, jiraLink, serial, entityId, protocol, entityType, Base64.getDecoder().decode(data), signatureCertificate, signingCertificate, encryptionCertificate, validationErrors, validationWarnings);
    }

    protected ValidationResult(String user,
                            Date date,
                            String client,
                            String environment,
                            String filename,
                            String jiraKey,
                            String jiraLink,
                            String serial,
                            String entityId,
                            String protocol,
                            String entityType,
                            byte[] data,
                            CertificateInfo signatureCertificate,
                            CertificateInfo signingCertificate,
                            CertificateInfo encryptionCertificate,
                            List<String> validationErrors,
                            List<String> validationWarnings) {
        this.user = user;
        this.date = date;
        this.client = client;
        this.environment = environment;
        this.filename = filename;
        this.jiraKey = jiraKey;
        this.jiraLink = jiraLink;
        this.serial = serial;
        this.entityId = entityId;
        this.data = data;
        // A null protocol or entity type becomes "SAML" or "RP". The Builder starts both at
        // "UNKNOWN", so these defaults only appear for records created without a value, such as
        // JSON that lacks the fields.
        this.protocol = protocol == null ? "SAML" : protocol;
        this.entityType = entityType == null ? "RP" : entityType;
        this.signatureCertificate = signatureCertificate;
        this.signingCertificate = signingCertificate;
        this.encryptionCertificate = encryptionCertificate;
        this.validationErrors = validationErrors;
        // A null warnings list becomes an empty list so that status and rendering can call isEmpty
        // on it.
        this.validationWarnings = validationWarnings == null ? Collections.emptyList() : validationWarnings;
    }

    public String getUser() {
        return this.user;
    }

    public Date getDate() {
        return this.date;
    }

    public String getClient() {
        return this.client;
    }

    public String getEnvironment() {
        return this.environment;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getJiraKey() {
        return this.jiraKey;
    }

    public String getJiraLink() {
        return this.jiraLink;
    }

    public String getSerial() {
        return this.serial;
    }

    public String getEntityId() {
        return this.entityId;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getEntityType() {
        return this.entityType;
    }

    /**
     * Standard Base64 with padding, so every three input bytes become four characters.
     */
    public String getBase64EncodedData() {
        return Base64.getEncoder().encodeToString(this.data);
    }

    public byte[] getData() {
        return this.data;
    }

    public CertificateInfo getSignatureCertificate() {
        return this.signatureCertificate;
    }

    public CertificateInfo getSigningCertificate() {
        return this.signingCertificate;
    }

    public CertificateInfo getEncryptionCertificate() {
        return this.encryptionCertificate;
    }

    public List<String> getValidationErrors() {
        return this.validationErrors;
    }

    public List<String> getValidationWarnings() {
        return this.validationWarnings;
    }

    /**
     * Errors decide first: any error gives "fail" regardless of warnings. With no errors, one or
     * more warnings give "conditional-success" and none give "pass"; for example, 0 errors and 2
     * warnings yield "conditional-success".
     */
    public String getResultStatus() {
        if(this.validationErrors.isEmpty()) {
            if(this.validationWarnings.isEmpty()) {
                return "pass";
            } else {
                return "conditional-success";
            }
        }

        return "fail";
    }

    /**
     * Builds multi-line text with asterisk bold, {color} tags and "* " bullets: a coloured status
     * heading; the filename, protocol-entity type, serial and entity ID; the warnings if any; then
     * either the certificate sections or the error list.
     */
    public String toCommentString() {
        String status = this.getResultStatus();
        StringBuilder comment = new StringBuilder();

        // Each status gets its own colour, and the status text is uppercased inside the tag; for
        // example, a failed result starts with "*{color:red}FAIL{color}*".
        if (status.equals("pass")) {
            comment.append("*{color:#008000}");
        } else if (status.equals("fail")) {
            comment.append("*{color:red}");
        } else {
            comment.append("*{color:#ffbb00}");
        }

        comment.append(status.toUpperCase()).append("{color}*\n");
        comment.append("*Filename:* ").append(this.filename).append("\n");
        // Protocol and entity type are joined with a hyphen, for example "SAML-RP", or
        // "UNKNOWN-UNKNOWN" when the builder never set them.
        comment.append("*Protocol:* ").append(this.getProtocol()).append("-").append(this.getEntityType()).append("\n");
        comment.append("*Serial number:* ").append(this.serial).append("\n");
        // A null entity ID prints as "null" because StringBuilder.append writes that text.
        comment.append("*Entity ID:* ").append(this.entityId).append("\n");

        if (!this.validationWarnings.isEmpty()) {
            comment.append("\n").append("Warnings").append("\n");

            for (String warning : this.validationWarnings) {
                comment.append("* ").append(warning).append("\n");
            }
        }

        // Certificate details appear only for error-free results; a failed result lists its errors
        // instead, so certificate data and errors never appear together.
        if (this.validationErrors.isEmpty()) {
            // The two arrays are parallel: names[i] labels certificates[i], and a null certificate
            // is skipped with no heading.
            CertificateInfo[] certificates = new CertificateInfo[]{this.signatureCertificate, this.signingCertificate, this.encryptionCertificate};
            String[] names = new String[]{"*Signature Info*", "*Signing Info*", "*Encryption Info*"};

            for (int i = 0; i < certificates.length; i++) {
                CertificateInfo cert = certificates[i];

                if (cert != null) {
                    comment.append("\n").append(names[i]).append("\n");
                    comment.append("* Issuer: ").append(cert.getIssuer()).append("\n");
                    comment.append("* Subject: ").append(cert.getSubject()).append("\n");
                    comment.append("* Serial: ").append(cert.getSerial()).append("\n");
                    comment.append("* Algorithm: ").append(cert.getAlgorithm()).append("\n");
                    comment.append("* Authority Key Identifier: ").append(cert.getAuthorityKeyId()).append("\n");
                    comment.append("* Subject Key Identifier: ").append(cert.getSubjectKeyId()).append("\n");
                    comment.append("* Valid after: ").append(cert.getValidAfter()).append("\n");
                    comment.append("* Valid before: ").append(cert.getValidBefore()).append("\n");
                    // Uses are joined with ", ", for example "Digital Signature, Key
                    // Encipherment"; an empty list leaves the value blank.
                    comment.append("* Key Usage: ").append(StringUtils.collectionToDelimitedString(cert.getUses(), ", ")).append("\n");
                }
            }
        } else {
            comment.append("\n").append("Errors").append("\n");

            for (String error : this.validationErrors) {
                comment.append("* ").append(error).append("\n");
            }
        }

        return comment.toString();
    }

    /**
     * Mutable collector used during one validation run; its fields are protected so that subclass
     * builders such as OidcBuilder can read them in their own build.
     */
    public static class Builder {
        protected final String user;
        protected final String client;
        protected final String environment;
        protected final String filename;
        protected String jiraKey;
        protected String jiraLink;
        protected String entityId;
        protected String protocol;
        protected String entityType;
        protected final byte[] data;
        protected CertificateInfo signatureCertificate;
        protected CertificateInfo signingCertificate;
        protected CertificateInfo encryptionCertificate;
        /**
         * Sets drop duplicate messages, so an error reported twice is listed once; build copies
         * them into lists whose order follows HashSet iteration, not insertion order.
         */
        protected final Set<String> validationErrors;
        protected final Set<String> validationWarnings;

        public Builder(String client, String environment, String filename, byte[] data, String user) {
            this.client = client;
            this.environment = environment;
            this.filename = filename;
            this.jiraKey = null;
            this.jiraLink = null;
            this.data = data;
            this.user = user;
            this.validationErrors = new HashSet<>();
            this.validationWarnings = new HashSet<>();
            // "UNKNOWN" stays if the validator never sets protocol or entity type, which keeps the
            // constructor's "SAML" and "RP" defaults from applying to built results.
            this.protocol = "UNKNOWN";
            this.entityType = "UNKNOWN";
        }

        public Builder setEntityId(String entityId) {
            this.entityId = entityId;
            return this;
        }

        /**
         * The value is uppercased, so "saml" and "SAML" are stored alike; a null argument throws
         * NullPointerException from toUpperCase.
         */
        public Builder setProtocol(String protocol) {
            this.protocol = protocol.toUpperCase();
            return this;
        }

        public Builder setEntityType(String entityType) {
            this.entityType = entityType.toUpperCase();
            return this;
        }

        public Builder setSignatureCertificate(CertificateInfo signatureCertificate) {
            this.signatureCertificate = signatureCertificate;
            return this;
        }

        public Builder setSigningCertificate(CertificateInfo signingCertificate) {
            this.signingCertificate = signingCertificate;
            return this;
        }

        public Builder setEncryptionCertificate(CertificateInfo encryptionCertificate) {
            this.encryptionCertificate = encryptionCertificate;
            return this;
        }

        public Builder addError(String error) {
            this.validationErrors.add(error);
            return this;
        }

        public Builder addErrors(Collection<String> errors) {
            this.validationErrors.addAll(errors);

            return this;
        }

        public Builder addWarning(String warning) {
            this.validationWarnings.add(warning);
            return this;
        }

        public Builder addWarnings(Collection<String> warnings) {
            this.validationWarnings.addAll(warnings);
            return this;
        }

        /**
         * Overwrites both values together; AbstractMetadataValidator calls this only when both are
         * non-null.
         */
        public Builder setJiraKeyAndLink(String jiraKey, String jiraLink) {
            this.jiraKey = jiraKey;
            this.jiraLink = jiraLink;
            return this;
        }

        /**
         * Each call stamps a new Date and copies the current sets into fresh unmodifiable lists,
         * so a builder can be built more than once and earlier results keep the messages they had.
         * The serial depends only on client, environment and data, so repeated builds share it.
         */
        public ValidationResult build() {
            return new ValidationResult(this.user, new Date(), this.client, this.environment, this.filename, this.jiraKey, this.jiraLink, Builder.generateSerial(this.client, this.environment, this.data), this.entityId, this.protocol, this.entityType, this.data, this.signatureCertificate, this.signingCertificate, this.encryptionCertificate, Collections.unmodifiableList(new ArrayList<>(this.validationErrors)), Collections.unmodifiableList(new ArrayList<>(this.validationWarnings)));
        }

        // Serial is "<client>-<environment>-<hex SHA-256 of the metadata>"
        protected static String generateSerial(String client, String environment, byte[] data) {
            try {
                // SHA-256 gives a 32-byte digest, which Hex encodes as 64 lowercase characters;
                // for example, client "c" and environment "TE" give "c-TE-" followed by 64 hex
                // digits, and identical bytes always give the same serial.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(data);
                return new StringBuilder(client).append("-").append(environment).append("-").append(Hex.encodeHexString(hash)).toString();
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must support SHA-256, so this only turns the checked
                // exception into an unchecked one.
                throw new IllegalStateException(e);
            }
        }
    }
}
