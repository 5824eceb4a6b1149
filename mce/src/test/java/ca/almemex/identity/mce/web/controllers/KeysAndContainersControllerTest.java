/*
 * Exercises the key and container pages through MockMvc against the full application context.
 * genKeys posts the key generation form for common name alice and unpacks the zip it returns. A
 * fresh TestPki signs the CSRs from that zip. The keys and certificates are then uploaded to
 * /create-container and /import-container, and the downloads are loaded as key stores and checked.
 * Last, each page is given wrong input and must report a set message without sending an
 * attachment.
 */
package ca.almemex.identity.mce.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import ca.almemex.identity.mce.web.App;
import ca.almemex.identity.mdv.validate.certs.TestPki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.context.junit4.SpringRunner;

/** Keys and CSRs, then containers made from them and added to, through the pages as the program joins them. */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = App.class)
@AutoConfigureMockMvc
public class KeysAndContainersControllerTest {

    @Autowired
    MockMvc mvc;

    /** Keys and CSRs for common name alice: the zip's entries by name. */
    Map<String, String> genKeys() throws Exception {
        // Both passwords match their confirmations, so the page answers with the zip rather than
        // with an error.
        MockHttpServletResponse response = mvc.perform(post("/gen-keys-response").param("commonName", "alice")
                .param("keySignPassword", "signpw").param("keySignPassword2", "signpw")
                .param("keyCryptPassword", "encpw").param("keyCryptPassword2", "encpw")).andReturn().getResponse();
        Map<String, String> entries = new HashMap<>();
        // Each entry is read to its end as ASCII text, PEM content being ASCII, and getNextEntry
        // then moves on to the next one.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            entries.put(entry.getName(), IOUtils.toString(zip, StandardCharsets.US_ASCII));
        }
        // The id is the part of the attachment name after keys-and-csrs-; for example, filename
        // "keys-and-csrs-alice-123.zip" gives alice-123. The regex needs the header to end with
        // the quoted name.
        String id = response.getHeader("Content-Disposition").replaceAll(".*keys-and-csrs-(alice-\\d+)\\.zip\"$", "$1");
        // Stored under "id" in the same map, so callers find both the id and the entries named
        // after it.
        entries.put("id", id);
        return entries;
    }

    static Object pem(String text) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(text))) {
            // Returns the first PEM object in the text, such as a PKCS10CertificationRequest or a
            // PKCS8EncryptedPrivateKeyInfo.
            return parser.readObject();
        }
    }

    static PrivateKey key(String pemText, String password) throws Exception {
        // The key must be encrypted PKCS#8, and the password must decrypt it.
        return new JcaPEMKeyConverter().getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) pem(pemText))
                .decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password.toCharArray())));
    }

    /** The CA's certificate for a CSR of genKeys(), PEM. */
    static byte[] sign(TestPki pki, String csrPem, int usage) throws Exception {
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) pem(csrPem);
        // Issuing needs only the public key, so the private half is null.
        KeyPair keys = new KeyPair(new JcaPEMKeyConverter().getPublicKey(csr.getSubjectPublicKeyInfo()), null);
        // The subject is copied from the CSR; issue sets the key usage and this CA's HTTP CRL
        // point.
        return TestPki.pem(pki.issue(csr.getSubject().toString(), keys, usage)).getBytes(StandardCharsets.US_ASCII);
    }

    static MockMultipartFile file(String name, String content) {
        // The part name is what the controller binds to; the file gets a .pem name and no content
        // type.
        return new MockMultipartFile(name, name + ".pem", null, content.getBytes(StandardCharsets.US_ASCII));
    }

    static KeyStore load(String type, byte[] bytes, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        // Fails the test if the bytes are not a store of this type or the password does not open
        // it.
        store.load(new ByteArrayInputStream(bytes), password.toCharArray());
        return store;
    }

    @Test
    public void genKeysGivesTwoEncryptedKeysAndTheirSignedCsrs() throws Exception {
        Map<String, String> zip = genKeys();
        String id = zip.get("id");
        // Exactly the two keys and the two CSRs, named after the id, plus the added id entry.
        assertThat(zip.keySet()).containsOnly("id", id + "-sign.key", id + "-sign.csr", id + "-enc.key", id + "-enc.csr");
        for (String[] use : new String[][] {{"-sign", "signpw"}, {"-enc", "encpw"}}) {
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) pem(zip.get(id + use[0] + ".csr"));
            // The common name is the id with -sign or -enc added, for example
            // C=CA,O=Almemex,CN=alice-123-sign.
            assertThat(new X500Principal(csr.getSubject().getEncoded()).getName()).isEqualTo("C=CA,O=Almemex,CN=" + id + use[0]);
            // Each CSR's signature must verify with the public key it carries.
            assertThat(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))).isTrue();
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) key(zip.get(id + use[0] + ".key"), use[1]);
            // Equal moduli show that the key file holds the private half of the key in the CSR.
            assertThat(key.getModulus()).isEqualTo(
                    ((RSAPublicKey) new JcaPEMKeyConverter().getPublicKey(csr.getSubjectPublicKeyInfo())).getModulus());
        }
    }

    /**
     * Builds the create-container upload from genKeys output; only confirmPassword, encPassword
     * and the type vary between cases.
     */
    MockHttpServletRequestBuilder createContainer(Map<String, String> zip, byte[] signCert, byte[] encCert,
            String type, String confirmPassword, String encPassword) {
        String id = zip.get("id");
        return fileUpload("/create-container").file(file("keyFile", zip.get(id + "-sign.key")))
                .file(new MockMultipartFile("certificateFile", signCert)).file(file("keyEncFile", zip.get(id + "-enc.key")))
                .file(new MockMultipartFile("certificateEncFile", encCert)).param("keyPassword", "signpw")
                .param("keyEncPassword", "encpw").param("containerTypes", type)
                .param("containerPassword", "storepw").param("containerConfirmPassword", confirmPassword)
                .param("containerEncPassword", encPassword).param("containerEncConfirmPassword", encPassword);
    }

    @Test
    public void createContainerGivesAJksOrTwoP12sOfTheSignedKeys() throws Exception {
        Map<String, String> zip = genKeys();
        String id = zip.get("id");
        TestPki pki = new TestPki("CN=Container Test CA");
        // The signing and encryption certificates come from the same test CA but with different
        // key usages.
        byte[] signCert = sign(pki, zip.get(id + "-sign.csr"), KeyUsage.digitalSignature);
        byte[] encCert = sign(pki, zip.get(id + "-enc.csr"), KeyUsage.keyEncipherment);

        // The JKS case leaves the encryption container password empty, and one store holds both
        // keys.
        MockHttpServletResponse jks = mvc.perform(createContainer(zip, signCert, encCert, "Java KeyStore", "storepw", ""))
                .andReturn().getResponse();
        assertThat(jks.getHeader("Content-Disposition")).contains(id + "-sign-" + id + "-enc-keystore.jks");
        KeyStore store = load("JKS", jks.getContentAsByteArray(), "storepw");
        // Both keys are in the one JKS, each under its id-based alias and still protected by its
        // original key password.
        assertThat(store.size()).isEqualTo(2);
        assertThat(store.getKey(id + "-sign", "signpw".toCharArray())).isNotNull();
        assertThat(store.getKey(id + "-enc", "encpw".toCharArray())).isNotNull();
        assertThat(((X509Certificate) store.getCertificate(id + "-sign")).getIssuerX500Principal())
                .isEqualTo(pki.caCert.getSubjectX500Principal());

        MockHttpServletResponse p12 = mvc.perform(createContainer(zip, signCert, encCert, "PKCS12", "storepw", "encstorepw"))
                .andReturn().getResponse();
        // Each expected entry is removed when seen, so an empty map at the end means both arrived.
        // An unexpected name gets a null password and fails the load.
        Map<String, String> passwords = new HashMap<>();
        passwords.put(id + "-sign.p12", "storepw");
        passwords.put(id + "-enc.p12", "encstorepw");
        ZipInputStream p12s = new ZipInputStream(new ByteArrayInputStream(p12.getContentAsByteArray()));
        for (ZipEntry entry; (entry = p12s.getNextEntry()) != null;) {
            // The alias inside each .p12 is the file name without its extension.
            String alias = entry.getName().replace(".p12", "");
            String password = passwords.remove(entry.getName());
            KeyStore p12Store = load("PKCS12", IOUtils.toByteArray(p12s), password);
            assertThat(p12Store.getKey(alias, password.toCharArray())).as(alias).isNotNull();
            assertThat(p12Store.getCertificate(alias)).as(alias).isNotNull();
        }
        assertThat(passwords).isEmpty();
    }

    /**
     * The new key password fields are left empty, and the container password storepw is the one
     * the existing store is saved with.
     */
    MockHttpServletRequestBuilder importContainer(String keyPem, byte[] cert, String keyPassword, String alias,
            String type, byte[] container) {
        return fileUpload("/import-container").file(file("keyFile", keyPem)).file(new MockMultipartFile("certificateFile", cert))
                .file(new MockMultipartFile("containerFile", "mine.ks", null, container)).param("keyPassword", keyPassword)
                .param("alias", alias).param("keyNewPassword", "").param("keyNewPasswordConfirmation", "")
                .param("containerTypes", type).param("containerPassword", "storepw");
    }

    @Test
    public void importContainerAddsTheKeyUnderTheNewAliasToAJksAndAP12() throws Exception {
        Map<String, String> zip = genKeys();
        String id = zip.get("id");
        TestPki pki = new TestPki("CN=Import Test CA");
        byte[] cert = sign(pki, zip.get(id + "-sign.csr"), KeyUsage.digitalSignature);
        KeyPair oldKeys = TestPki.rsaKeys();
        // Runs once per container type, with the page's label and the KeyStore type used to build
        // and read the store.
        for (String[] type : new String[][] {{"Java KeyStore", "JKS"}, {"PKCS12", "PKCS12"}}) {
            // a PKCS12 as /create-container makes it: Bouncy Castle 1.51 reads none of the PBES2 ones of today's keytool
            KeyStore existing = type[1].equals("JKS") ? KeyStore.getInstance("JKS") : KeyStore.getInstance("PKCS12", "BC");
            // load(null, null) creates an empty store ready for entries.
            existing.load(null, null);
            // The existing entry old must still be there after the import.
            existing.setKeyEntry("old", oldKeys.getPrivate(), "storepw".toCharArray(),
                    new X509Certificate[] {pki.issue("CN=old", oldKeys, KeyUsage.digitalSignature)});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            existing.store(bytes, "storepw".toCharArray());

            MockHttpServletResponse response = mvc.perform(importContainer(zip.get(id + "-sign.key"), cert, "signpw", "newalias",
                    type[0], bytes.toByteArray())).andReturn().getResponse();
            // The download keeps the uploaded container's file name.
            assertThat(response.getHeader("Content-Disposition")).as(type[0]).isEqualTo("attachment; filename=\"mine.ks\"");
            KeyStore store = load(type[1], response.getContentAsByteArray(), "storepw");
            assertThat(store.containsAlias("old")).as(type[0]).isTrue();
            // the key keeps its password; a PKCS12 of Bouncy Castle protects its keys with the container password
            String keyPassword = type[1].equals("JKS") ? "signpw" : "storepw";
            // The stored key must equal the key decrypted from the uploaded PEM.
            assertThat(store.getKey("newalias", keyPassword.toCharArray())).as(type[0]).isEqualTo(key(zip.get(id + "-sign.key"), "signpw"));
        }
    }

    @Test
    public void eachPageReportsItsMistakesAndGivesNoDownload() throws Exception {
        Map<String, String> zip = genKeys();
        String id = zip.get("id");
        byte[] cert = sign(new TestPki("CN=Mistakes Test CA"), zip.get(id + "-sign.csr"), KeyUsage.digitalSignature);
        byte[] jks = {1}; // the alias and the key are checked before the container is read

        Map<String, String> genKeysErrors = new HashMap<>();
        // The blank common name is reported instead of the password mismatch; with alice, the
        // mismatch of signpw and other is reported.
        genKeysErrors.put(" ", "Please enter a valid Common Name. It must be between 1 and 64 characters.");
        genKeysErrors.put("alice", "Please ensure the Signing Key Password and Confirm Password fields are the same.");
        for (Map.Entry<String, String> error : genKeysErrors.entrySet()) {
            MvcResult result = mvc.perform(post("/gen-keys-response").param("commonName", error.getKey())
                    .param("keySignPassword", "signpw").param("keySignPassword2", "other")
                    .param("keyCryptPassword", "encpw").param("keyCryptPassword2", "encpw")).andReturn();
            // Errors from the key generation page come in the model of the rendered page, while
            // the other pages put theirs in the flash map.
            assertThat(result.getModelAndView().getModel().get("errMsg")).isEqualTo(error.getValue());
            assertThat(result.getResponse().getHeader("Content-Disposition")).isNull();
        }

        // A HashMap runs these cases in no fixed order, so each case has to stand alone.
        Map<MockHttpServletRequestBuilder, String> errors = new HashMap<>();
        errors.put(createContainer(zip, cert, cert, "Java KeyStore", "other", ""),
                "Please ensure the Container Password and Confirm Password fields are the same.");
        // The signing certificate file is empty.
        errors.put(createContainer(zip, new byte[0], cert, "Java KeyStore", "storepw", ""),
                "Please upload a valid Signing private Key and Certificate.");
        errors.put(importContainer(zip.get(id + "-sign.key"), cert, "signpw", " ", "Java KeyStore", jks),
                "Please provide a valid New Alias.");
        // With the wrong password the signing key cannot be decrypted.
        errors.put(importContainer(zip.get(id + "-sign.key"), cert, "wrong", "newalias", "Java KeyStore", jks),
                "Please enter a valid Key Password.");
        for (Map.Entry<MockHttpServletRequestBuilder, String> error : errors.entrySet()) {
            MvcResult result = mvc.perform(error.getKey()).andReturn();
            assertThat(result.getFlashMap().get("errMsg")).isEqualTo(error.getValue());
            assertThat(result.getResponse().getHeader("Content-Disposition")).isNull();
        }
    }
}
