/*
 * Checks that, once ChangeNotifyBootstrap has run, the global unmarshaller, builder and marshaller
 * factories handle the Change Notification request, response, subjects and metadata service. It
 * also checks that the schema validator suite enforces the one-kind-of-subject rule. Each test
 * parses a literal into a namespace-aware DOM, unmarshals it by element name, and then validates,
 * edits or re-marshals the object. Bootstrap runs once per class before any test.
 */
package org.opensaml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.ChangeNotifyRequest;
import org.opensaml.saml2.core.ChangeNotifyResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NewSubject;
import org.opensaml.saml2.metadata.ChangeNotifyService;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

/** The Change Notification objects through OpenSAML's factories after ChangeNotifyBootstrap.bootstrap(). */
public class ChangeNotifyBootstrapTest {

    /**
     * The %s placeholder sits after NewSubject so a test can add more children. Formatting with ""
     * gives a request with exactly one NewSubject.
     */
    private static final String REQUEST = "<samln:ChangeNotifyRequest xmlns:samln=\"urn:oasis:names:tc:SAML:2.0:notify\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_req\" Version=\"2.0\""
            + " IssueInstant=\"2026-01-01T00:00:00.000Z\" protocol=\"urn:oasis:names:tc:SAML:2.0:notify:protocol:SAML:BackChannel\""
            + " issuerInitiated=\"true\"><saml:Issuer>https://idp.example.org</saml:Issuer>"
            + "<samln:NewSubject><saml:NameID Format=\"urn:oasis:names:tc:SAML:2.0:nameid-format:persistent\">abc</saml:NameID>"
            + "</samln:NewSubject>%s</samln:ChangeNotifyRequest>";

    @BeforeClass
    public static void bootstrap() throws Exception {
        ChangeNotifyBootstrap.bootstrap();
        ChangeNotifyBootstrap.bootstrap(); // a second call, as App.main makes after the validation service's, stays harmless
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Unmarshallers are looked up by the element's namespace-qualified name, which a parser
        // that is not namespace-aware would not supply.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    private static XMLObject unmarshall(Element element) throws Exception {
        // Picks the unmarshaller registered for the element's name, so it works only for elements
        // registered during bootstrap.
        return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    private static void validate(XMLObject object) throws ValidationException {
        Configuration.getValidatorSuite("saml2-core-schema-validator").validate(object);
    }

    @Test
    public void requestWithNewSubjectRoundTripsAndValidates() throws Exception {
        Element original = parse(String.format(REQUEST, ""));
        XMLObject object = unmarshall(original);

        assertThat(object).isInstanceOf(ChangeNotifyRequest.class);
        ChangeNotifyRequest request = (ChangeNotifyRequest) object;
        assertThat(request.getNewSubjects()).hasSize(1);
        assertThat(request.getNewSubjects().get(0)).isInstanceOf(NewSubject.class);
        assertThat(request.getNewSubjects().get(0).getNameID().getValue()).isEqualTo("abc");
        // Throws if the schema validators reject the request, which fails the test.
        validate(request);

        // Dropping the cached DOM from the object and all its children makes the marshaller
        // rebuild elements from the fields. Reusing the parsed DOM would make the comparison prove
        // nothing.
        request.releaseDOM();
        request.releaseChildrenDOM(true);
        Element marshalled = Configuration.getMarshallerFactory().getMarshaller(request)
                .marshall(request, DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        // isEqualNode compares names, namespaces, attributes and children. The label prints the
        // marshalled XML when the assertion fails.
        assertThat(marshalled.isEqualNode(original)).as(XMLHelper.nodeToString(marshalled)).isTrue();
    }

    @Test
    public void identifierAndAttributesSetAfterUnmarshallingAreMarshalled() throws Exception {
        ChangeNotifyRequest request = (ChangeNotifyRequest) unmarshall(parse(String.format(REQUEST, "")));
        NameID nameID = (NameID) Configuration.getBuilderFactory().getBuilder(NameID.DEFAULT_ELEMENT_NAME)
                .buildObject(NameID.DEFAULT_ELEMENT_NAME);
        nameID.setValue("xyz");
        // Replacing the NameID must reparent the new object and make the marshaller emit it
        // instead of the unmarshalled abc.
        request.getNewSubjects().get(0).setNameID(nameID);
        request.setEndpoint("https://sp.example.org/cns");

        assertThat(nameID.getParent()).isSameAs(request.getNewSubjects().get(0));
        String marshalled = XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(request).marshall(request));
        // The saml2 prefix in the expected text shows the element was freshly marshalled, not
        // copied from the source, which used saml.
        assertThat(marshalled).contains(">xyz</saml2:NameID>", "endpoint=\"https://sp.example.org/cns\"").doesNotContain(">abc<");
    }

    @Test
    public void numericBooleansAreRead() throws Exception {
        // XML Schema booleans also accept 1, so this checks that the unmarshaller does not read
        // only the word true.
        ChangeNotifyRequest request = (ChangeNotifyRequest) unmarshall(parse(String.format(REQUEST, "")
                .replace("issuerInitiated=\"true\"", "issuerInitiated=\"1\"")));
        assertThat(request.isIssuerInitiated()).isTrue();
        // A response with no Issuer and no children is enough to unmarshal.
        ChangeNotifyResponse response = (ChangeNotifyResponse) unmarshall(parse("<samln:ChangeNotifyResponse"
                + " xmlns:samln=\"urn:oasis:names:tc:SAML:2.0:notify\" ID=\"_resp\" Version=\"2.0\""
                + " IssueInstant=\"2026-01-01T00:00:00.000Z\" issuerInitiated=\"1\" actionDeclined=\"1\"/>"));
        assertThat(response.isIssuerInitiated()).isTrue();
        assertThat(response.isActionDeclined()).isTrue();
    }

    @Test
    public void requestWithTwoKindsOfSubjectIsRejected() throws Exception {
        // Unmarshalling accepts both NewSubject and RetireSubject. Only schema validation rejects
        // mixing them.
        XMLObject request = unmarshall(parse(String.format(REQUEST,
                "<samln:RetireSubject><saml:NameID>abc</saml:NameID></samln:RetireSubject>")));
        assertThatThrownBy(() -> validate(request)).isInstanceOf(ValidationException.class)
                .hasMessageContaining("exactly 1 of [NewSubjects, ModifySubjects, RetireSubjects]");
    }

    @Test
    public void changeNotifyServiceUnmarshalsAsItself() throws Exception {
        // The metadata element must map to its own interface, not only to a generic endpoint.
        assertThat(unmarshall(parse("<md:ChangeNotifyService xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:SOAP\" Location=\"https://sp.example.org/cns\"/>")))
                .isInstanceOf(ChangeNotifyService.class);
    }
}
