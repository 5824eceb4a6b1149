/*
 * Converts between raw XML bytes, DOM documents and OpenSAML XMLObjects. Parsing uses one static
 * namespace-aware DocumentBuilder that rejects DOCTYPE declarations, and parse calls lock it.
 * Builders, marshallers and unmarshallers come from the global OpenSAML Configuration, so these
 * must be registered for the element names involved before use. serialize marshals through
 * asDOMDocument and then writes the DOM out with an identity transform.
 */
package ca.almemex.identity.mce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.w3c.dom.Document;

/**
 * Xml utilities.
 */
public class XmlUtils {

    /**
     * Shared namespace-aware document builder. It parses one document at a time, so parses lock it.
     */
    private static DocumentBuilder builder;

    static {
        // Any ParserConfigurationException, including one for an unsupported feature name, fails
        // class initialisation, so no method of the class can be used.
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Reject DOCTYPE declarations to prevent external entity attacks
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            builder = factory.newDocumentBuilder();
        } catch (final ParserConfigurationException e) {
            throw new IllegalStateException("failed initializing xml utils", e);
        }
    }

    private XmlUtils() {
        
    }

    /**
     * Any failure, whether malformed XML, a DOCTYPE, or an unmarshalling error, becomes
     * IllegalArgumentException, and the message holds the whole input decoded with the platform
     * default charset.
     */
    public static XMLObject parseXML(final byte[] xml) {
        try {

            final Document document;
            synchronized (builder) {
                document = builder.parse(new ByteArrayInputStream(xml));
            }

            // Unmarshalling happens outside the lock; only the shared builder needs it.
            final Unmarshaller in = Configuration.getUnmarshallerFactory().getUnmarshaller(
                    document.getDocumentElement());
            return in.unmarshall(document.getDocumentElement());

        } catch (final Exception e) {
            throw new IllegalArgumentException("invalid xml: " + new String(xml), e);
        }
    }

    /**
     * cls only fixes the return type; the cast is unchecked, so a mismatch fails with
     * ClassCastException where the caller assigns the result.
     */
    public static <T> T createXMLObject(final Class<T> cls, final QName qname) {
        return (T) Configuration.getBuilderFactory().getBuilder(qname).buildObject(qname);
    }

    public static byte[] serialize(final XMLObject xml) {

        // A new factory is made on each call, and its default transformer copies the DOM unchanged
        // to the byte stream.
        final TransformerFactory tf = TransformerFactory.newInstance();
        try {

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final Transformer trans = tf.newTransformer();
            final StreamResult sr = new StreamResult(baos);
            trans.transform(new DOMSource(asDOMDocument(xml)), sr);

            return baos.toByteArray();

        } catch (final TransformerException e) {
            throw new IllegalArgumentException("invalid xml: " + xml, e);
        }

    }

    /**
     * Marshals the object into a fresh document created by the shared builder, with the object
     * becoming its root element; marshalling errors become IllegalArgumentException.
     */
    public static Document asDOMDocument(final XMLObject object) {
        final Document document = builder.newDocument();
        final Marshaller out = Configuration.getMarshallerFactory().getMarshaller(object);

        try {
            out.marshall(object, document);
            return document;
        } catch (final MarshallingException e) {
            throw new IllegalArgumentException("invalid xml: " + object, e);
        }
    }
}
