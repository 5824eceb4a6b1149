/*
 * Drives the /metadata-validate endpoint through MockMvc with SAML metadata built from string
 * templates, and reads each outcome from the errMsg and successMessage flash attributes. All
 * certificates come from one static TestPki, whose CRLs the validator fetches during validation,
 * and every signing certificate shares SIGN_KEYS. The sp and idp builders produce conformant
 * documents and let a case swap in one broken part, so each expected message follows from a single
 * change. The signing test builds JKS and PKCS12 containers in memory and posts them with the
 * metadata. It then verifies the returned signature on its own with the JDK XML signature API
 * before sending the signed output back through validation.
 */
package ca.almemex.identity.mce.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;

import ca.almemex.identity.mce.web.App;
import ca.almemex.identity.mdv.validate.certs.TestPki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** SAML metadata validation and signing on the /metadata-validate page as the program joins it; the CRLs are served by TestPki on 127.0.0.1. */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = App.class)
@AutoConfigureMockMvc
public class SamlMetadataValidationControllerTest {

    /**
     * Created once when the class loads; pki() turns the checked exception of the TestPki
     * constructor into an IllegalStateException, because a static initializer cannot throw a
     * checked one.
     */
    private static final TestPki PKI = pki();
    /**
     * Every signing certificate is issued over this one pair, so a container holding its private
     * key matches whichever certificate signCert returns.
     */
    private static final KeyPair SIGN_KEYS = TestPki.rsaKeys();
    private static final KeyPair ENC_KEYS = TestPki.rsaKeys();
    private static final String MD = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
            + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"https://%1$s.example.org\" ID=\"_%1$s\" validUntil=\"%2$s\">";
    /**
     * Passing "" instead of this as the extensions argument of sp drops the ChangeNotifyService
     * and triggers its missing-element error.
     */
    private static final String CNS = "<md:Extensions><md:ChangeNotifyService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:SOAP\""
            + " Location=\"https://sp.example.org/cns\" editProfileReturnUrl=\"https://sp.example.org/profile\"/></md:Extensions>";
    /**
     * Also used as a search anchor, so replace can insert an element just before the NameIDFormat.
     */
    private static final String PERSISTENT = "<md:NameIDFormat>urn:oasis:names:tc:SAML:2.0:nameid-format:persistent</md:NameIDFormat>";
    /**
     * Ends inside an open attribute value; callers append the binding name and the closing quote,
     * e.g. BINDING + "SOAP\"" yields Binding="urn:oasis:names:tc:SAML:2.0:bindings:SOAP".
     */
    private static final String BINDING = " Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:";

    @Autowired
    private MockMvc mvc;

    private static TestPki pki() {
        try {
            return new TestPki("CN=Toolkit Test CA,O=Almemex,C=CA");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call asks PKI to issue a new certificate for SIGN_KEYS, which the revocation case
     * relies on so that revoking one does not touch the others.
     */
    private static X509Certificate signCert() throws Exception {
        return PKI.issue("CN=sp-sign", SIGN_KEYS, KeyUsage.digitalSignature);
    }

    /**
     * Thirty days ahead as an ISO-8601 string, which keeps validUntil clear of the rule that
     * rejects past dates.
     */
    private static String future() {
        return new DateTime().plusDays(30).toString();
    }

    /**
     * A fresh encryption certificate over ENC_KEYS is issued on every call; the signing descriptor
     * gets no extra content and the encryption methods go only into the encryption descriptor.
     */
    private static String keyDescriptors(X509Certificate signCert, String encryptionMethods) throws Exception {
        X509Certificate encCert = PKI.issue("CN=enc", ENC_KEYS, KeyUsage.keyEncipherment);
        return keyDescriptor("signing", signCert, "") + keyDescriptor("encryption", encCert, encryptionMethods);
    }

    /**
     * The DER form of cert goes into X509Certificate as base64, and extra is placed after KeyInfo
     * inside the same KeyDescriptor, where EncryptionMethod elements belong.
     */
    private static String keyDescriptor(String use, X509Certificate cert, String extra) throws Exception {
        return "<md:KeyDescriptor use=\"" + use + "\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(cert.getEncoded())
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>" + extra + "</md:KeyDescriptor>";
    }

    /** A conformant NS SP metadata, with the parts the error cases change as arguments. */
    private static String sp(X509Certificate signCert, String validUntil, String extensions) throws Exception {
        // The elements follow the order the SAML metadata schema requires (Extensions,
        // KeyDescriptor, SingleLogoutService, ManageNameIDService, NameIDFormat,
        // AssertionConsumerService), so a schema error only appears when a case inserts something.
        return String.format(MD, "sp", validUntil)
                + "<md:SPSSODescriptor AuthnRequestsSigned=\"true\" WantAssertionsSigned=\"true\""
                + " protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">" + extensions
                + keyDescriptors(signCert, "<md:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\"/>"
                        + "<md:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\"/>")
                + "<md:SingleLogoutService" + BINDING + "HTTP-Redirect\" Location=\"https://sp.example.org/slo\"/>"
                + "<md:ManageNameIDService" + BINDING + "SOAP\" Location=\"https://sp.example.org/mni\"/>" + PERSISTENT
                + "<md:AssertionConsumerService" + BINDING + "HTTP-POST\" Location=\"https://sp.example.org/acs\" index=\"0\"/>"
                + "</md:SPSSODescriptor></md:EntityDescriptor>";
    }

    /**
     * nameIdFormat is either PERSISTENT or "", and ssoBinding is the binding suffix such as
     * HTTP-Redirect; the encryption descriptor here carries no EncryptionMethod.
     */
    private static String idp(String nameIdFormat, String ssoBinding) throws Exception {
        return String.format(MD, "idp", future())
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + keyDescriptors(signCert(), "") + nameIdFormat
                + "<md:SingleSignOnService" + BINDING + ssoBinding + "\" Location=\"https://idp.example.org/sso\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }

    /**
     * A multipart upload whose only part is mdFile, with no signing parameters, so the controller
     * only validates.
     */
    private MockMultipartHttpServletRequestBuilder validate(String metadata) {
        return fileUpload("/metadata-validate")
                .file(new MockMultipartFile("mdFile", "md.xml", "text/xml", metadata.getBytes(StandardCharsets.UTF_8)));
    }

    private MockMultipartHttpServletRequestBuilder sign(String metadata, String file, byte[] container, String alias,
            String storePassword, String keyPassword) {
        // The cast is needed because param returns the parent builder type, while callers need to
        // add further files.
        return (MockMultipartHttpServletRequestBuilder) validate(metadata)
                .file(new MockMultipartFile("keyStoreFile", file, "application/octet-stream", container))
                .param("signFlag", "true").param("keyStoreAlias", alias)
                .param("keyStorePassword", storePassword).param("signingAliasPassword", keyPassword);
    }

    /**
     * The controller reports outcomes through flash attributes, so the map is read instead of the
     * response body.
     */
    private Map<String, Object> flash(MockMultipartHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getFlashMap();
    }

    private void assertValid(String metadata) throws Exception {
        Map<String, Object> flash = flash(validate(metadata));
        assertThat(flash.get("errMsg")).isNull();
        assertThat(flash.get("successMessage")).isEqualTo("Metadata is valid.");
    }

    /**
     * Each key is a metadata document and each value an expected message fragment; String.valueOf
     * turns a missing errMsg into "null", so contains fails with a readable message and not an
     * NPE.
     */
    private void assertErrors(Map<String, String> cases) throws Exception {
        for (Map.Entry<String, String> c : cases.entrySet()) {
            Map<String, Object> flash = flash(validate(c.getKey()));
            assertThat(flash.get("successMessage")).as(c.getValue()).isNull();
            assertThat(String.valueOf(flash.get("errMsg"))).contains(c.getValue());
        }
    }

    @Test
    public void validatesConformantSpMetadata() throws Exception {
        assertValid(sp(signCert(), future(), CNS));
    }

    @Test
    public void signsWithJksAndPkcs12AndTheSignedMetadataValidates() throws Exception {
        X509Certificate cert = signCert();
        String metadata = sp(cert, future(), CNS);
        // Runs the whole signing check once per container format, with store password storepass
        // and key password keypass.
        for (String type : new String[] {"JKS", "PKCS12"}) {
            KeyStore store = KeyStore.getInstance(type);
            // Loading with null initializes an empty store; setKeyEntry would throw on an unloaded
            // KeyStore.
            store.load(null, null);
            store.setKeyEntry("sp-sign", SIGN_KEYS.getPrivate(), "keypass".toCharArray(), new X509Certificate[] {cert});
            ByteArrayOutputStream container = new ByteArrayOutputStream();
            store.store(container, "storepass".toCharArray());
            String file = type.equals("JKS") ? "sp.jks" : "sp.p12";

            // An empty alias must also sign successfully; the container holds exactly one key
            // entry.
            for (String alias : new String[] {"sp-sign", ""}) {
                MockHttpServletResponse response = mvc.perform(
                        sign(metadata, file, container.toByteArray(), alias, "storepass", "keypass")).andReturn().getResponse();
                assertThat(response.getHeader("Content-Disposition")).contains("signed.xml");
                String signed = response.getContentAsString();
                assertThat(verifiedSignatureAlgorithm(signed)).isEqualTo("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
                assertValid(signed);
                // Changing /acs to /evil after signing alters signed content, so the digest no
                // longer matches and validation must report an invalid signature.
                assertThat(String.valueOf(flash(validate(signed.replace("/acs", "/evil"))).get("errMsg")))
                        .contains("Metadata signature is invalid");
            }
            // A wrong store password and a wrong key password each have their own message; both
            // are tried with the empty alias.
            assertThat(flash(sign(metadata, file, container.toByteArray(), "", "wrong", "keypass")).get("errMsg"))
                    .isEqualTo("Please enter a valid Container password.");
            assertThat(flash(sign(metadata, file, container.toByteArray(), "", "storepass", "wrong")).get("errMsg"))
                    .isEqualTo("Please enter a valid Signing Key password.");
        }
    }

    /** Verifies the signature with the certificate it embeds, by the JDK's XML signature API, and returns its algorithm. */
    private static String verifiedSignatureAlgorithm(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Registers the root's ID attribute as an XML ID, so a same-document Reference URI such as
        // #_sp can be dereferenced; without it, validation cannot find the signed element.
        doc.getDocumentElement().setIdAttributeNS(null, "ID", true);
        // Takes the first Signature element in document order, with the namespace checked.
        Element element = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        String certText = element.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(certText)));
        // The key comes from the certificate the signature itself carries, so this checks that
        // signature and document agree, while checking the certificate against the CA is left to
        // the validator.
        DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), element);
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        // validate checks both the SignatureValue and the digest of every Reference.
        assertThat(signature.validate(context)).isTrue();
        return signature.getSignedInfo().getSignatureMethod().getAlgorithm();
    }

    @Test
    public void eachBrokenSpRuleGivesItsOwnErrorAndNoPass() throws Exception {
        // Revoked in PKI before validation, so the CRL that the validator fetches lists its
        // serial.
        X509Certificate revoked = signCert();
        PKI.revoke(revoked);
        Map<String, String> cases = new LinkedHashMap<>();
        cases.put(sp(revoked, future(), CNS), "Error validating signing certificate: Unable to verify CRL revocation status: "
                + "Certificate with serial " + revoked.getSerialNumber() + " is revoked");
        // Issued by PKI but with a CRL distribution point at another CA's CRL URL, so the CRL
        // fetched is not from the issuer and the message starts with "CRL from ".
        X509Certificate foreignCrl = PKI.issue("CN=sp-sign", SIGN_KEYS, KeyUsage.digitalSignature,
                new GeneralName(GeneralName.uniformResourceIdentifier, new TestPki("CN=Other CA,O=Almemex,C=CA").crlUrl));
        cases.put(sp(foreignCrl, future(), CNS), "Error validating signing certificate: Unable to verify CRL revocation status: CRL from ");
        // Self-signed, but given PKI's CRL URL so that the self-signed check gives the error and
        // not a missing CRL.
        cases.put(sp(TestPki.selfSigned("CN=sp-self", SIGN_KEYS, KeyUsage.digitalSignature, PKI.crlUrl), future(), CNS),
                "Error validating signing certificate: Certificate is self-signed.");
        // An unknown element placed before NameIDFormat breaks the schema sequence.
        cases.put(sp(signCert(), future(), CNS).replace(PERSISTENT, "<md:Unknown/>" + PERSISTENT),
                "Error validating against SAML schema: ");
        cases.put(sp(signCert(), future(), ""), "Missing required element ChangeNotifyService in SP extensions");
        // validUntil one day in the past.
        cases.put(sp(signCert(), new DateTime().minusDays(1).toString(), CNS),
                "ValidUntil attribute of the EntityDescriptor is in the past");
        assertErrors(cases);
    }

    @Test
    public void validatesIdpMetadataByTheIdpRules() throws Exception {
        // A persistent NameIDFormat with an HTTP-Redirect SingleSignOnService passes; each case
        // below removes one of these two.
        assertValid(idp(PERSISTENT, "HTTP-Redirect"));
        Map<String, String> cases = new LinkedHashMap<>();
        cases.put(idp("", "HTTP-Redirect"),
                "Must have a NameIDFormats element with binding urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
        cases.put(idp(PERSISTENT, "HTTP-POST"),
                "Missing SingleSignOnService with binding urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
        assertErrors(cases);
    }
}
