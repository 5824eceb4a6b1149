/*
 * Tests /oidc-metadata-validate, which checks uploaded OIDC client metadata JSON and, when
 * signFlag is true, signs it into a JWT. Validation outcomes are read from the error list of the
 * oidcMetadataValidationResult flash attribute, and the form is read back from
 * oidcMetadataValidationForm. A @BeforeClass step builds one JKS container holding a key issued by
 * a fresh TestPki, together with the certificate chain, and every signing request uses it. The
 * signed output is parsed with Nimbus, its claims are checked, and the JWT is verified with the
 * JWK it embeds.
 */
package ca.almemex.identity.mce.web.controllers.oidc;

import static org.assertj.core.api.Assertions.assertThat;

import ca.almemex.identity.mce.web.App;
import ca.almemex.identity.mdv.validate.certs.TestPki;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = App.class)
@AutoConfigureMockMvc
public class OidcMetadataValidationControllerTest {

    /**
     * Left unterminated so callers can append more members before the closing brace, e.g. CLIENT +
     * "}" is the smallest valid client.
     */
    private static final String CLIENT = "{\"client_id\":\"https://rp.example.org\","
            + "\"redirect_uris\":[\"https://rp.example.org/cb\"]";

    /**
     * Expected whenever a web client registers an http redirect URI.
     */
    private static final String HTTP_REDIRECT = "redirect_uris contains invalid URI \"http://rp.example.org/cb\": "
            + "it must be absolute, use https and have no fragment";

    /**
     * Set in makeContainer; the exp claim of the signed JWT is compared with its notAfter.
     */
    private static X509Certificate cert;

    private static KeyPair keys;

    /** A JKS with the signing key under "sign" (container password "storepw", key password "keypw"). */
    private static byte[] container;

    @BeforeClass
    public static void makeContainer() throws Exception {
        TestPki pki = new TestPki("CN=OIDC Test CA,O=Almemex,C=CA");
        keys = TestPki.rsaKeys();
        cert = pki.issue("CN=rp.example.org,O=Almemex,C=CA", keys, KeyUsage.digitalSignature);
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setKeyEntry("sign", keys.getPrivate(), "keypw".toCharArray(), new Certificate[] {cert, pki.caCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, "storepw".toCharArray());
        container = out.toByteArray();
    }

    @Autowired
    private MockMvc mvc;

    /**
     * signFlag is sent as the string true or false, so unsigned validation still posts the
     * parameter explicitly.
     */
    private MockMultipartHttpServletRequestBuilder post(String metadata, boolean sign) {
        MockMultipartHttpServletRequestBuilder request = MockMvcRequestBuilders.fileUpload("/oidc-metadata-validate");
        request.file(new MockMultipartFile("metadataFile", "client.json", "application/json",
                metadata.getBytes(StandardCharsets.UTF_8)));
        request.param("signFlag", String.valueOf(sign));
        return request;
    }

    /**
     * Casts the flash attribute directly; a request that stores no result makes getErrors throw a
     * NullPointerException.
     */
    private List<String> errors(MockMultipartHttpServletRequestBuilder request) throws Exception {
        OidcMetadataValidationResult result = (OidcMetadataValidationResult) mvc.perform(request).andReturn()
                .getFlashMap().get("oidcMetadataValidationResult");
        return result.getErrors();
    }

    private List<String> validate(String metadata) throws Exception {
        return errors(post(metadata, false));
    }

    @Test
    public void validatesClientMetadata() throws Exception {
        // An empty key set is accepted, jwks and jwks_uri together are rejected, and unparsable
        // input gets the upload message instead of rule errors.
        assertThat(validate(CLIENT + ",\"jwks\":{\"keys\":[]}}")).isEmpty();
        assertThat(validate("{\"client_id\":\"https://rp.example.org\",\"application_type\":\"web\","
                + "\"redirect_uris\":[\"http://rp.example.org/cb\"]}")).containsExactly(HTTP_REDIRECT);
        assertThat(validate(CLIENT + ",\"jwks\":{\"keys\":[]},\"jwks_uri\":\"https://rp.example.org/jwks\"}"))
                .containsExactly("jwks and jwks_uri must not both be given");
        assertThat(validate("not json")).containsExactly("Please upload a valid metadata file.");
    }

    @Test
    public void clientCoreRules() throws Exception {
        assertThat(validate("{\"client_id\":\"https://rp.example.org\"}")).containsExactly("Missing redirect_uris");
        assertThat(validate("{\"client_id\":\"https://rp.example.org\",\"redirect_uris\":[\"/cb\"]}")).containsExactly(
                "redirect_uris contains invalid URI \"/cb\": it must be absolute, use https and have no fragment");
        // A native client may use an http loopback address and a custom scheme, yet a relative URI
        // still fails, with a message lacking the https clause that web clients get.
        assertThat(validate("{\"client_id\":\"https://rp.example.org\",\"application_type\":\"native\","
                + "\"redirect_uris\":[\"http://127.0.0.1/cb\",\"org.example.app:/cb\"]}")).isEmpty();
        assertThat(validate("{\"client_id\":\"https://rp.example.org\",\"application_type\":\"native\","
                + "\"redirect_uris\":[\"/cb\"]}")).containsExactly(
                "redirect_uris contains invalid URI \"/cb\": it must be absolute and have no fragment");
        // jwks_uri follows the same absolute-https rule as web redirect URIs.
        assertThat(validate(CLIENT + ",\"jwks_uri\":\"http://rp.example.org/jwks\"}")).containsExactly(
                "jwks_uri contains invalid URI \"http://rp.example.org/jwks\": it must be absolute, use https and have no fragment");
    }

    private MockMultipartHttpServletRequestBuilder sign(String metadata, byte[] container, String alias,
            String storePassword, String keyPassword) {
        MockMultipartHttpServletRequestBuilder request = post(metadata, true);
        // An empty container is sent with an empty file name, which makes the upload count as
        // missing.
        request.file(new MockMultipartFile("keyStoreFile", container.length == 0 ? "" : "c.jks",
                "application/octet-stream", container));
        request.param("signingAlias", alias).param("keyStorePassword", storePassword).param("keyPassword", keyPassword);
        return request;
    }

    @Test
    public void signsWithTheContainerKey() throws Exception {
        // iat has whole-second precision, so the lower bound is cut down to a second, e.g. 1234567
        // ms becomes 1234000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        MockHttpServletResponse response = mvc.perform(sign(CLIENT + "}", container, "sign", "storepw", "keypw"))
                .andReturn().getResponse();
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"signed.jwt\"");

        SignedJWT jwt = SignedJWT.parse(response.getContentAsString());
        assertThat(jwt.getHeader().getAlgorithm()).isEqualTo(JWSAlgorithm.RS256);
        JWTClaimsSet claims = jwt.getJWTClaimsSet();
        // containsOnly fails on any extra claim as well as on a missing one.
        assertThat(claims.getClaims().keySet()).containsOnly("iss", "sub", "iat", "exp", "jwks", "metadata");
        assertThat(claims.getIssuer()).isEqualTo("https://rp.example.org");
        assertThat(claims.getSubject()).isEqualTo("https://rp.example.org");
        assertThat(claims.getIssueTime()).isBetween(new Date(before), new Date(), true, true);
        // The expiry is taken from the signing certificate's notAfter.
        assertThat(claims.getExpirationTime()).isEqualTo(cert.getNotAfter());
        // The serializer escapes slashes, so the client_id appears as https:\/\/rp.example.org
        // inside openid_client.
        assertThat(claims.getJSONObjectClaim("metadata").get("openid_client").toString())
                .contains("\"client_id\":\"https:\\/\\/rp.example.org\"");

        // The first key of the embedded set must be public only, match the container's key pair,
        // and have the signing certificate first in its chain.
        RSAKey key = (RSAKey) JWKSet.parse(claims.getJSONObjectClaim("jwks")).getKeys().get(0);
        assertThat(key.isPrivate()).isFalse();
        assertThat(key.toPublicKey()).isEqualTo(keys.getPublic());
        assertThat(key.getParsedX509CertChain().get(0)).isEqualTo(cert);
        // Verifying with the embedded key shows the JWT was signed by the private key matching it.
        assertThat(jwt.verify(new RSASSAVerifier(key))).isTrue();
    }

    @Test
    public void signingMistakesGiveTheirMessages() throws Exception {
        // Each row gives alias, store password, key password and the single expected message.
        for (List<String> mistake : Arrays.asList(
                Arrays.asList("sign", "wrong", "keypw", "Please enter a valid Container password."),
                Arrays.asList("sign", "storepw", "wrong", "Please enter a valid Signing Key password."),
                Arrays.asList("other", "storepw", "keypw", "Could not find the Signing Key for the provided alias."))) {
            assertThat(errors(sign(CLIENT + "}", container, mistake.get(0), mistake.get(1), mistake.get(2))))
                    .containsExactly(mistake.get(3));
        }
        // After a failed signing the form is echoed back with the alias kept and the store
        // password absent.
        Object form = mvc.perform(sign(CLIENT + "}", container, "sign", "storepw", "wrong")).andReturn().getFlashMap()
                .get("oidcMetadataValidationForm");
        assertThat(form.toString()).contains("signingAlias=sign").doesNotContain("storepw");
        // An empty container and an http redirect URI give both errors, container first, so a
        // signing error does not stop metadata validation.
        assertThat(errors(sign("{\"client_id\":\"https://rp.example.org\",\"redirect_uris\":[\"http://rp.example.org/cb\"]}",
                new byte[0], "sign", "storepw", "keypw")))
                .containsExactly("Please upload a valid JKS or PKCS12 container.", HTTP_REDIRECT);
    }
}
