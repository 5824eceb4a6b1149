/*
 * ValidationResult variant that carries one extra value, the sector identifier URI. OidcBuilder
 * collects findings like the base builder, and its build passes the URI to this class's byte-array
 * constructor, which hands every other field to ValidationResult. The JSON creator rebuilds a
 * stored result and decodes the Base64 data first.
 */
package ca.almemex.identity.mdv.validate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OidcValidationResult extends ValidationResult {
    private final String sectorIdentifierUri;

    /**
     * Jackson uses this constructor when reading JSON; data arrives as Base64 text, the form
     * Jackson writes for byte arrays, and is decoded before delegation, so a null or malformed
     * data value makes decoding throw.
     */
    @JsonCreator
    protected OidcValidationResult(
            @JsonProperty("user") String user,
            @JsonProperty("date") Date date,
            @JsonProperty("client") String client,
            @JsonProperty("environment") String environment,
            @JsonProperty("filename") String filename,
            @JsonProperty("jiraKey") String jiraKey,
            @JsonProperty("jiraLink") String jiraLink,
            @JsonProperty("serial") String serial,
            @JsonProperty("entityId") String entityId,
            @JsonProperty("sectorIdentifierUri") String sectorIdentifierUri,
            @JsonProperty("protocol") String protocol,
            @JsonProperty("entityType") String entityType,
            @JsonProperty("data") String data,
            @JsonProperty("signatureCertificate") CertificateInfo signatureCertificate,
            @JsonProperty("signingCertificate") CertificateInfo signingCertificate,
            @JsonProperty("encryptionCertificate") CertificateInfo encryptionCertificate,
            @JsonProperty("validationErrors") List<String> validationErrors,
            @JsonProperty("validationWarnings") List<String> validationWarnings) {
        this(user, date, client, environment, filename, jiraKey, jiraLink, serial, entityId, sectorIdentifierUri, protocol, entityType, Base64.getDecoder().decode(data), signatureCertificate, signingCertificate, encryptionCertificate, validationErrors, validationWarnings);
    }

    protected OidcValidationResult(String user,
                                Date date,
                                String client,
                                String environment,
                                String filename,
                                String jiraKey,
                                String jiraLink,
                                String serial,
                                String entityId,
                                String sectorIdentifierUri,
                                String protocol,
                                String entityType,
                                byte[] data,
                                CertificateInfo signatureCertificate,
                                CertificateInfo signingCertificate,
                                CertificateInfo encryptionCertificate,
                                List<String> validationErrors,
                                List<String> validationWarnings) {
        // The superclass replaces a null protocol with "SAML" and a null entity type with "RP";
        // the URI is stored only here.
        super(user, date, client, environment, filename, jiraKey, jiraLink, serial, entityId, protocol, entityType, data, signatureCertificate, signingCertificate, encryptionCertificate, validationErrors, validationWarnings);

        this.sectorIdentifierUri = sectorIdentifierUri;
    }

    public String getSectorIdentifierUri() {
        return this.sectorIdentifierUri;
    }

    /**
     * Setters inherited from ValidationResult.Builder return the base type, so a chain such as
     * setEntityId(...).setSectorIdentifierUri(...) does not compile; call setSectorIdentifierUri
     * first or keep the OidcBuilder reference.
     */
    public static class OidcBuilder extends ValidationResult.Builder {
        private String sectorIdentifierUri;

        public OidcBuilder(String client, String environment, String filename, byte[] data, String user) {
            super(client, environment, filename, data, user);
        }

        public OidcBuilder setSectorIdentifierUri(String sectorIdentifierUri) {
            this.sectorIdentifierUri = sectorIdentifierUri;
            return this;
        }

        /**
         * Mirrors the base build: it stamps the current time, derives the serial from client,
         * environment and data hash, and snapshots the error and warning sets into unmodifiable
         * lists so later builder calls do not change a built result. The URI is null if it was
         * never set.
         */
        public OidcValidationResult build() {
            return new OidcValidationResult(this.user, new Date(), this.client, this.environment, this.filename, this.jiraKey, this.jiraLink, ValidationResult.Builder.generateSerial(this.client, this.environment, this.data), this.entityId, this.sectorIdentifierUri, this.protocol, this.entityType, this.data, this.signatureCertificate, this.signingCertificate, this.encryptionCertificate, Collections.unmodifiableList(new ArrayList<>(this.validationErrors)), Collections.unmodifiableList(new ArrayList<>(this.validationWarnings)));
        }
    }
}
