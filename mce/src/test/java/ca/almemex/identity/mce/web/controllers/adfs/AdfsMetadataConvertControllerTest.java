/*
 * Posts one fixed ADFS metadata document to /adfs-metadata-converter and checks the downloaded
 * file. The input holds a ds:Signature, two WS-Federation RoleDescriptors, an SPSSODescriptor and
 * an IDPSSODescriptor, and the converter must return the EntityDescriptor with the
 * IDPSSODescriptor as its only child. The first test parses the output with a namespace-aware DOM
 * parser and checks the root's entityID and children. The second test sends 100 conversions
 * through four threads and checks that each response still carries the trimmed file name.
 */
package ca.almemex.identity.mce.web.controllers.adfs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;

import ca.almemex.identity.mce.web.App;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** ADFS metadata trimmed to its IDPSSODescriptor, without the signature. */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = App.class)
@AutoConfigureMockMvc
public class AdfsMetadataConvertControllerTest {

    /**
     * The Signature references #_adfs, but its digest and value are never verified here; the tests
     * only check that it is gone from the output.
     */
    private static final String ADFS = "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:fed=\"http://docs.oasis-open.org/wsfed/federation/200706\""
            + " ID=\"_adfs\" entityID=\"http://adfs.example.org/adfs/services/trust\">"
            + "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignedInfo>"
            + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>"
            + "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
            + "<ds:Reference URI=\"#_adfs\"><ds:Transforms>"
            + "<ds:Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"/>"
            + "<ds:Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/></ds:Transforms>"
            + "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><ds:DigestValue>AAAA</ds:DigestValue>"
            + "</ds:Reference></ds:SignedInfo><ds:SignatureValue>AAAA</ds:SignatureValue></ds:Signature>"
            + "<RoleDescriptor xsi:type=\"fed:ApplicationServiceType\" protocolSupportEnumeration=\"http://docs.oasis-open.org/wsfed/federation/200706\">"
            + "<fed:TargetScopes><fed:EndpointReference/></fed:TargetScopes></RoleDescriptor>"
            + "<RoleDescriptor xsi:type=\"fed:SecurityTokenServiceType\" protocolSupportEnumeration=\"http://docs.oasis-open.org/wsfed/federation/200706\"/>"
            + "<SPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
            + " Location=\"https://adfs.example.org/adfs/ls/\" index=\"0\"/></SPSSODescriptor>"
            + "<IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\""
            + " Location=\"https://adfs.example.org/adfs/ls/\"/></IDPSSODescriptor></EntityDescriptor>";

    @Autowired
    private MockMvc mvc;

    /**
     * Builds a new request on every call, so many threads can call it at once; the file is sent as
     * the metadataFile part.
     */
    private MockHttpServletResponse convert() throws Exception {
        return mvc.perform(fileUpload("/adfs-metadata-converter").file(
                new MockMultipartFile("metadataFile", "adfs.xml", "text/xml", ADFS.getBytes(StandardCharsets.UTF_8))))
                .andReturn().getResponse();
    }

    @Test
    public void keepsOnlyTheIdpRoleAndDropsTheSignature() throws Exception {
        MockHttpServletResponse response = convert();

        // The converter sends the result as a download named adfs-trimmed.xml.
        assertThat(response.getHeader("Content-Disposition")).contains("adfs-trimmed.xml");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(response.getContentAsByteArray())).getDocumentElement();
        assertThat(root.getAttribute("entityID")).isEqualTo("http://adfs.example.org/adfs/services/trust");
        StringBuilder children = new StringBuilder();
        // Collects the local name of every child node; a text node adds "null", so the equality
        // check below also requires no whitespace or other nodes between elements.
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            children.append(child.getLocalName()).append(' ');
        }
        assertThat(children.toString().trim()).isEqualTo("IDPSSODescriptor");
        // The "*" wildcard matches any namespace; exactly one SingleSignOnService must survive the
        // trimming.
        assertThat(root.getElementsByTagNameNS("*", "SingleSignOnService").getLength()).isEqualTo(1);
    }

    @Test
    public void trimsTheMetadataOfConcurrentRequests() throws Exception {
        // Four threads share 100 requests, so conversions overlap in time.
        ExecutorService requests = Executors.newFixedThreadPool(4);
        List<Future<MockHttpServletResponse>> responses = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            responses.add(requests.submit(this::convert));
        }
        for (Future<MockHttpServletResponse> response : responses) {
            // get rethrows any exception from convert as an ExecutionException, which fails the
            // test.
            assertThat(response.get().getHeader("Content-Disposition")).contains("adfs-trimmed.xml");
        }
        // Runs only after every future has completed, so no submitted request is cut off.
        requests.shutdown();
    }
}
