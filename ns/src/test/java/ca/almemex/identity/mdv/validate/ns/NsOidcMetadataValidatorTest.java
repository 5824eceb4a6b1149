/*
 * Drives the Spring-managed OIDC metadata validator from the shared test context with client JSON,
 * given either as plain JSON or wrapped in a signed entity statement, and checks the errors,
 * warnings and status it reports. The statement helpers take one RSA key to publish in the jwks
 * claim and a possibly different key to sign with. caIssued and key attach an x5c certificate from
 * the PE test CA, or leave it out, so each signature rule can be broken on its own. The context
 * and CA come from NsValidators.
 */
package ca.almemex.identity.mdv.validate.ns;

import static org.assertj.core.api.Assertions.assertThat;

import ca.almemex.iam.utils.oidc.metadata.FederationMetadata;
import ca.almemex.identity.mdv.validate.ClientEnvironment;
import ca.almemex.identity.mdv.validate.OidcValidationResult;
import ca.almemex.identity.mdv.validate.ValidationResult;
import ca.almemex.identity.mdv.validate.certs.TestPki;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.Date;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

/**
 * OIDC client metadata through NsOidcMetadataValidatorImpl, wired as the README's caller does.
 */
public class NsOidcMetadataValidatorTest {

    /**
     * Left without its closing brace so a test can append extra members before adding "}" itself.
     * CLIENT + "}" is the minimal client, with one redirect URI.
     */
    private static final String CLIENT = "{\"client_id\":\"https://rp.example.org\","
            + "\"redirect_uris\":[\"https://rp.example.org/cb\"]";

    private static final String UNSIGNED = "Metadata is unsigned";

    private static final long HOUR = 3600_000;

    /**
     * Every call goes to the same bean with the same file name, PE environment and other fixed
     * arguments. Only the metadata text varies, and it is sent as UTF-8 bytes.
     */
    private static ValidationResult validate(String metadata) {
        return NsValidators.CONTEXT.getBean(NsOidcMetadataValidatorImpl.class).validate("client.txt",
                metadata.getBytes(StandardCharsets.UTF_8), ClientEnvironment.PE, "alice", null, null);
    }

    private static RSAKey key(X509Certificate cert, KeyPair keys) throws Exception {
        RSAKey.Builder key = new RSAKey.Builder((RSAPublicKey) keys.getPublic()).privateKey((RSAPrivateKey) keys.getPrivate());
        // With a certificate, the key carries a one-element x5c chain holding the DER encoding in
        // Base64. With null it carries no certificate, which signatureRules uses to trigger the
        // missing-certificate error.
        return cert == null ? key.build() : key.x509CertChain(Collections.singletonList(Base64.encode(cert.getEncoded()))).build();
    }

    /** An entity statement as the OIDC signing page makes it: iss and sub the client_id, its jwks the public part of the signing key. */
    private static String statement(String client, RSAKey published, RSAKey signing, String issuer, Date iat, Date exp)
            throws Exception {
        OIDCClientInformation info = OIDCClientInformation.parse((JSONObject) JSONValue.parse(client));
        // Only the public half of published goes into jwks, while the signature comes from
        // signing, so two different keys give a statement that cannot be verified against its own
        // jwks. The issuer value fills both iss and sub, so passing null drops both claims.
        FederationMetadata metadata = new FederationMetadata.Builder(JWSAlgorithm.RS256, new JWKSet(published.toPublicJWK()),
                info, issuer, issuer, iat, exp).build();
        metadata.sign(new RSASSASigner(signing));
        return metadata.serialize();
    }

    /** A key whose x5c holds a certificate of the CA in the PE directory. */
    private static RSAKey caIssued(KeyPair keys, int keyUsage) throws Exception {
        return key(NsValidators.PKI.issue("CN=rp.example.org,O=Almemex,C=CA", keys, keyUsage), keys);
    }

    /**
     * A fresh CA-issued key both fills jwks and signs, and the issuer is fixed, so only the two
     * times vary.
     */
    private static String statement(String client, Date iat, Date exp) throws Exception {
        RSAKey key = caIssued(TestPki.rsaKeys(), KeyUsage.digitalSignature);
        return statement(client, key, key, "https://rp.example.org", iat, exp);
    }

    @Test
    public void signedStatementPasses() throws Exception {
        KeyPair keys = TestPki.rsaKeys();
        X509Certificate cert = NsValidators.PKI.issue("CN=rp.example.org,O=Almemex,C=CA", keys, KeyUsage.digitalSignature);
        RSAKey key = key(cert, keys);

        ValidationResult result = validate(statement(CLIENT + "}", key, key, "https://rp.example.org", new Date(),
                new Date(System.currentTimeMillis() + HOUR)));

        assertThat(result.getValidationErrors()).isEmpty();
        assertThat(result.getResultStatus()).isEqualTo("pass");
        assertThat(result.getProtocol() + "-" + result.getEntityType()).isEqualTo("OIDC-RP");
        assertThat(result.getEntityId()).isEqualTo("https://rp.example.org");
        assertThat(result.getSignatureCertificate().getSerial()).isEqualTo(cert.getSerialNumber().toString());
        assertThat(result.getSignatureCertificate().getSubject()).isEqualTo("CN=rp.example.org,O=Almemex,C=CA");

        // Writing the result as JSON and reading it back as OidcValidationResult checks that
        // protocol, entity type and serial survive the round trip. JSON properties the target
        // class cannot take are skipped instead of failing the read.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        OidcValidationResult back = mapper.readValue(mapper.writeValueAsString(result), OidcValidationResult.class);
        assertThat(back.getProtocol() + "-" + back.getEntityType()).isEqualTo("OIDC-RP");
        assertThat(back.getSerial()).isEqualTo(result.getSerial());
    }

    @Test
    public void plainClientMetadataIsUnsigned() {
        // Plain JSON is not a JWT, so it is reported as unsigned. For a web client that is an
        // error, and it is the only one for this minimal client.
        ValidationResult web = validate(CLIENT + "}");
        assertThat(web.getValidationErrors()).containsExactly(UNSIGNED);
        assertThat(web.getEntityType()).isEqualTo("RP");

        // Marked native, the same client gets the unsigned message as a warning only, which yields
        // conditional-success instead of a failure.
        ValidationResult nativeApp = validate(CLIENT + ",\"application_type\":\"native\"}");
        assertThat(nativeApp.getValidationErrors()).isEmpty();
        assertThat(nativeApp.getValidationWarnings()).containsExactly(UNSIGNED);
        assertThat(nativeApp.getResultStatus()).isEqualTo("conditional-success");
    }

    @Test
    public void claimRules() throws Exception {
        long now = System.currentTimeMillis();
        // iat is now and exp is an hour earlier, so only the exp rule fires. The validator reads
        // its clock later, so this iat is not in its future.
        assertThat(validate(statement(CLIENT + "}", new Date(now), new Date(now - HOUR))).getValidationErrors())
                .containsExactly("Claim exp is in the past");
        // Both times are at least an hour ahead, so iat fails while exp passes.
        assertThat(validate(statement(CLIENT + "}", new Date(now + HOUR), new Date(now + 2 * HOUR))).getValidationErrors())
                .containsExactly("Claim iat is in the future");

        RSAKey key = caIssued(TestPki.rsaKeys(), KeyUsage.digitalSignature);
        // A null issuer and null times drop iss, sub, iat and exp together, giving four
        // missing-claim errors and no time errors.
        assertThat(validate(statement(CLIENT + "}", key, key, null, null, null)).getValidationErrors())
                .containsExactlyInAnyOrder("Missing claim iss", "Missing claim sub", "Missing claim iat", "Missing claim exp");
    }

    @Test
    public void signatureRules() throws Exception {
        Date iat = new Date();
        Date exp = new Date(iat.getTime() + HOUR);
        KeyPair keys = TestPki.rsaKeys();
        RSAKey key = caIssued(keys, KeyUsage.digitalSignature);
        KeyPair other = TestPki.rsaKeys();

        // jwks holds the CA-certified key but another key signs, so signature verification fails.
        assertThat(validate(statement(CLIENT + "}", key, key(null, other), "https://rp.example.org", iat, exp))
                .getValidationErrors()).containsExactly("Unable to verify signature");
        // The signature matches the published key, but that key has no x5c, so there is no
        // certificate to check.
        assertThat(validate(statement(CLIENT + "}", key(null, keys), key, "https://rp.example.org", iat, exp))
                .getValidationErrors()).containsExactly("No certificate associated with signature key");

        // A CA-issued certificate whose key usage allows only key encipherment is rejected for
        // signing.
        RSAKey encipherOnly = caIssued(other, KeyUsage.keyEncipherment);
        assertThat(validate(statement(CLIENT + "}", encipherOnly, encipherOnly, "https://rp.example.org", iat, exp))
                .getValidationErrors()).containsExactly("Signature certificate does not contain the key usage extension "
                        + "or use does not include signing.");

        // The certificate comes from a second CA that is absent from the PE directory, so path
        // building fails. Only the message prefix is asserted.
        TestPki stranger = new TestPki("CN=Other CA,O=Almemex,C=CA");
        RSAKey foreign = key(stranger.issue("CN=rp.example.org,O=Almemex,C=CA", other, KeyUsage.digitalSignature), other);
        assertThat(validate(statement(CLIENT + "}", foreign, foreign, "https://rp.example.org", iat, exp))
                .getValidationErrors()).hasSize(1).first().asString().startsWith("Failed to establish certification path");
    }

    @Test
    public void nsRules() {
        String loa = "urn:gc-ca:cyber-auth:assurance:loa2, urn:gc-ca:cyber-auth:assurance:loa3";
        // Plain JSON, so UNSIGNED is among the errors. loa3 is supported and passes, while loa1
        // gets its own error listing the supported values.
        assertThat(validate(CLIENT + ",\"default_acr_values\":[\"urn:gc-ca:cyber-auth:assurance:loa3\",\"loa1\"]}")
                .getValidationErrors()).containsExactlyInAnyOrder(UNSIGNED, "ACR loa1 is not supported, must be one of " + loa);
        // An http scheme and a fragment each break the absolute, https, no-fragment rule and give
        // the same message shape.
        for (String url : new String[] {"http://rp.example.org/p", "https://rp.example.org/p#done"}) {
            assertThat(validate(CLIENT + ",\"edit_profile_return_url\":\"" + url + "\"}").getValidationErrors())
                    .containsExactlyInAnyOrder(UNSIGNED, "edit_profile_return_url contains invalid URI \"" + url + "\": "
                            + "it must be absolute, use https and have no fragment");
        }
        // A space makes the value fail to parse as a URL, which gives a different message from the
        // rule violations above.
        assertThat(validate(CLIENT + ",\"edit_profile_return_url\":\"https://rp.example.org/a b\"}").getValidationErrors())
                .containsExactlyInAnyOrder(UNSIGNED, "edit_profile_return_url contains invalid URL \"https://rp.example.org/a b\"");
        String nativeApp = CLIENT + ",\"application_type\":\"native\",\"edit_profile_return_url\":";
        // For a native client a custom scheme passes, and unsigned is only a warning, so the error
        // list is empty.
        assertThat(validate(nativeApp + "\"org.example.app:/profile\"}").getValidationErrors()).isEmpty();
        // "a b" fails even for a native client, with the short invalid URI message.
        assertThat(validate(nativeApp + "\"a b\"}").getValidationErrors())
                .containsExactly("edit_profile_return_url contains invalid URI \"a b\"");
    }
}
