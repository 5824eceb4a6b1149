/*
 * Tests NsMetadataValidatorImpl directly, taking it and SamlValidationService from
 * NsValidators.CONTEXT and issuing certificates from NsValidators.PKI. Metadata comes from the
 * ns-sp-metadata.xml resource with its validity date and both certificates substituted, and
 * signed() signs it with OpenSAML using SIGN_KEYS. The tests check the fields of a passing result
 * and its JSON round trip, parallel parsing through the shared service, one distinct error per
 * fault, and how the result status and comment text follow from errors and warnings.
 */
package ca.almemex.identity.mdv.validate.ns;

import static org.assertj.core.api.Assertions.assertThat;

import ca.almemex.identity.mdv.validate.ClientEnvironment;
import ca.almemex.identity.mdv.validate.MetadataValidator;
import ca.almemex.identity.mdv.validate.ValidationResult;
import ca.almemex.identity.mdv.validate.certs.TestPki;
import ca.almemex.identity.mdv.validate.saml.SamlValidationService;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.joda.time.DateTime;
import org.junit.Test;
import org.opensaml.ChangeNotifyBootstrap;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Strict SAML metadata validation, the certificates checked against the CA directories.
 */
public class NsMetadataValidatorTest {

    /**
     * Fetched once when the class loads and shared by all tests.
     */
    private static final MetadataValidator VALIDATOR = NsValidators.CONTEXT.getBean(NsMetadataValidatorImpl.class);
    private static final KeyPair SIGN_KEYS = TestPki.rsaKeys();
    /**
     * Issued over SIGN_KEYS because signed() always signs with that private key.
     */
    private static final X509Certificate SIGN_CERT = issue(NsValidators.PKI, "CN=sp-sign,O=Almemex,C=CA", SIGN_KEYS, KeyUsage.digitalSignature);
    private static final X509Certificate ENC_CERT = issue(NsValidators.PKI, "CN=sp-enc,O=Almemex,C=CA", TestPki.rsaKeys(), KeyUsage.keyEncipherment);

    @Test
    public void passesSignedConformantSpMetadataAndReadsTheResultBackFromJson() throws Exception {
        // The same certificate is both the embedded signature certificate and the signing
        // KeyDescriptor certificate, so both serials must match it.
        ValidationResult result = validate(signed(metadata(SIGN_CERT), SIGN_CERT), ClientEnvironment.PE);

        assertThat(result.getValidationErrors()).isEmpty();
        assertThat(result.getResultStatus()).isEqualTo("pass");
        assertThat(result.getSignatureCertificate().getSerial()).isEqualTo(SIGN_CERT.getSerialNumber().toString());
        assertThat(result.getSigningCertificate().getSerial()).isEqualTo(SIGN_CERT.getSerialNumber().toString());
        assertThat(result.getEncryptionCertificate().getSerial()).isEqualTo(ENC_CERT.getSerialNumber().toString());

        // the getters also give derived properties (resultStatus, base64EncodedData) the creator does not take
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Disabling FAIL_ON_UNKNOWN_PROPERTIES lets the read ignore the derived properties written
        // by the getters.
        ValidationResult back = mapper.readValue(mapper.writeValueAsString(result), ValidationResult.class);
        assertThat(back.getResultStatus()).isEqualTo(result.getResultStatus());
        // In the PE environment the serial starts with NSTEST-PE-.
        assertThat(back.getSerial()).isEqualTo(result.getSerial()).startsWith("NSTEST-PE-");
        assertThat(back.getValidationErrors()).isEqualTo(result.getValidationErrors());

        // A truncated element cannot be parsed, yet the result still serializes and reads back
        // with protocol SAML and entity type UNKNOWN.
        ValidationResult unparsed = validate("<md:EntityDescriptor".getBytes(StandardCharsets.UTF_8), ClientEnvironment.PE);
        back = mapper.readValue(mapper.writeValueAsString(unparsed), ValidationResult.class);
        assertThat(back.getProtocol() + "-" + back.getEntityType()).isEqualTo("SAML-UNKNOWN");
    }

    @Test
    public void parsesTheMetadataOfConcurrentRequests() throws Exception {
        // One service instance serves 200 parses on four threads, each reading its own stream over
        // the same bytes.
        SamlValidationService service = NsValidators.CONTEXT.getBean(SamlValidationService.class);
        byte[] metadata = metadata(SIGN_CERT).getBytes(StandardCharsets.UTF_8);
        ExecutorService requests = Executors.newFixedThreadPool(4);
        List<Future<EntityDescriptor>> parses = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            parses.add(requests.submit(() -> service.parseMetadata(new ByteArrayInputStream(metadata))));
        }
        for (Future<EntityDescriptor> parse : parses) {
            assertThat(parse.get().getEntityID()).isEqualTo("https://sp.example.ca/saml");
        }
        requests.shutdown();
    }

    @Test
    public void eachFaultGivesItsOwnError() throws Exception {
        TestPki otherCa = new TestPki("CN=Other CA,O=Almemex,C=CA");
        // Same subject and key as SIGN_CERT, but issued by a CA outside the trust directories, so
        // no path can be built.
        X509Certificate foreign = issue(otherCa, "CN=sp-sign,O=Almemex,C=CA", SIGN_KEYS, KeyUsage.digitalSignature);
        // its own CRL address, so that the JDK's cache of the CA's CRL cannot hide the revocation
        X509Certificate revoked = NsValidators.PKI.issue("CN=sp-revoked,O=Almemex,C=CA", SIGN_KEYS, KeyUsage.digitalSignature,
                new GeneralName(GeneralName.uniformResourceIdentifier, NsValidators.PKI.crlUrl + "?revoked"));
        NsValidators.PKI.revoke(revoked);
        // Signed once, then altered by string replacement for the invalid-signature case.
        String signed = new String(signed(metadata(SIGN_CERT), SIGN_CERT), StandardCharsets.UTF_8);

        Map<String, ValidationResult> results = new LinkedHashMap<>();
        results.put("Metadata is unsigned", validate(metadata(SIGN_CERT).getBytes(StandardCharsets.UTF_8), ClientEnvironment.PE));
        results.put("Metadata signature is invalid", validate(signed.replace("https://sp.example.ca/acs", "https://evil.example.ca/acs")
                .getBytes(StandardCharsets.UTF_8), ClientEnvironment.PE));
        results.put("Error validating signing certificate: Failed to establish certification path for certificate: Path does not chain",
                validate(signed(metadata(foreign), foreign), ClientEnvironment.PE));
        results.put("Error validating signing certificate: Failed to establish certification path for certificate: Certificate has been revoked",
                validate(signed(metadata(revoked), revoked), ClientEnvironment.PE));
        // The same signed metadata that passes under PE fails under TE while loading the trusted
        // certificates.
        results.put("Error validating signing certificate: A problem occurred loading trusted certificates",
                validate(signed(metadata(SIGN_CERT), SIGN_CERT), ClientEnvironment.TE));

        for (Map.Entry<String, ValidationResult> result : results.entrySet()) {
            assertThat(result.getValue().getResultStatus()).as(result.getKey()).isEqualTo("fail");
            // (?m) makes ^ match at each line start and Pattern.quote escapes the colons, so each
            // expected message must begin some line of the joined errors.
            assertThat(String.join("\n", result.getValue().getValidationErrors())).as(result.getKey()).containsPattern("(?m)^" + Pattern.quote(result.getKey()));
        }
    }

    @Test
    public void statusAndCommentFollowTheErrorsAndWarnings() throws Exception {
        ValidationResult pass = validate(signed(metadata(SIGN_CERT), SIGN_CERT), ClientEnvironment.PE);
        assertThat(pass.getResultStatus()).isEqualTo("pass");
        // A pass comment shows the Signature, Signing and Encryption sections and no Warnings or
        // Errors section.
        assertThat(pass.toCommentString()).startsWith("*{color:#008000}PASS{color}*\n*Filename:* sp-metadata.xml\n*Protocol:* SAML-RP\n")
                .contains("*Entity ID:* https://sp.example.ca/saml\n", "\n*Signature Info*\n", "\n*Signing Info*\n",
                        "\n*Encryption Info*\n* Issuer: " + NsValidators.PKI.caCert.getSubjectX500Principal().getName() + "\n", "* Key Usage: Key Encipherment\n")
                .doesNotContain("Warnings").doesNotContain("Errors");

        // a single SingleLogoutService, Redirect, is allowed; SOAP beside it is only recommended
        String noSoapLogout = metadata(SIGN_CERT).replaceAll("<md:SingleLogoutService[^>]*slo/soap\"/>", "");
        // Only the SOAP SingleLogoutService is removed, which leaves a warning but no error, so
        // the status becomes conditional-success.
        ValidationResult warned = validate(signed(noSoapLogout, SIGN_CERT), ClientEnvironment.PE);
        assertThat(warned.getResultStatus()).isEqualTo("conditional-success");
        assertThat(warned.toCommentString()).startsWith("*{color:#ffbb00}CONDITIONAL-SUCCESS{color}*\n")
                .contains("\nWarnings\n* It is recommended to have a SingleLogoutService with Binding urn:oasis:names:tc:SAML:2.0:bindings:SOAP\n",
                        "\n*Signing Info*\n")
                .doesNotContain("Errors");

        // Unsigned metadata fails with two errors, and the comment then shows no certificate Info
        // sections.
        ValidationResult failed = validate(metadata(SIGN_CERT).getBytes(StandardCharsets.UTF_8), ClientEnvironment.PE);
        assertThat(failed.getResultStatus()).isEqualTo("fail");
        assertThat(failed.toCommentString()).startsWith("*{color:red}FAIL{color}*\n")
                .contains("\nErrors\n", "* Metadata is unsigned\n", "* Missing signature or signature certificate.\n")
                .doesNotContain("Info*").doesNotContain("Warnings");
    }

    private static ValidationResult validate(byte[] metadata, ClientEnvironment environment) {
        // The file name sp-metadata.xml is the one shown on the comment's Filename line; the last
        // two arguments are passed as null.
        return VALIDATOR.validate("sp-metadata.xml", metadata, environment, "alice", null, null);
    }

    private static X509Certificate issue(TestPki pki, String subject, KeyPair keys, int usage) {
        // Wraps the checked exception of TestPki.issue so this can run in static field
        // initializers.
        try {
            return pki.issue(subject, keys, usage);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The conformant SP metadata with the given signing certificate and the encryption certificate. */
    private static String metadata(X509Certificate signingCert) throws Exception {
        // The resource's VALID_UNTIL, SIGNING_CERT and ENCRYPTION_CERT markers are replaced by a
        // date 30 days ahead and the two base64 DER certificates.
        return IOUtils.toString(NsMetadataValidatorTest.class.getResourceAsStream("/ns-sp-metadata.xml"), StandardCharsets.UTF_8)
                .replace("VALID_UNTIL", new DateTime().plusDays(30).toString())
                .replace("SIGNING_CERT", Base64.getEncoder().encodeToString(signingCert.getEncoded()))
                .replace("ENCRYPTION_CERT", Base64.getEncoder().encodeToString(ENC_CERT.getEncoded()));
    }

    /** Signed as OpenSAML 2 signs: RSA-SHA256, the certificate in KeyInfo; the key is SIGN_KEYS. */
    private static byte[] signed(String metadata, X509Certificate cert) throws Exception {
        // Must come first, because the unmarshaller, builder and marshaller factories of
        // Configuration are read right after.
        ChangeNotifyBootstrap.bootstrap();
        Element root = new BasicParserPool().parse(new StringReader(metadata)).getDocumentElement();
        EntityDescriptor entity = (EntityDescriptor) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(cert);
        credential.setPrivateKey(SIGN_KEYS.getPrivate());
        Signature signature = (Signature) Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME)
                .buildObject(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setSigningCredential(credential);
        // Fills the rest of the signature's parameters, such as the KeyInfo carrying the
        // certificate, from the credential and the global security configuration.
        SecurityHelper.prepareSignatureParams(signature, credential, null, null);
        entity.setSignature(signature);
        // Marshalling must come before signObject, which signs the DOM the marshaller has just
        // built.
        Configuration.getMarshallerFactory().getMarshaller(entity).marshall(entity);
        Signer.signObject(signature);
        // getDOM now includes the computed signature, so the serialized bytes are the signed
        // document.
        return XMLHelper.nodeToString(entity.getDOM()).getBytes(StandardCharsets.UTF_8);
    }
}
