/*
 * Writes a ChangeNotifyRequest's own attributes onto its DOM element, then hands off to the base
 * request marshaller for the shared request attributes. Expires, protocol, redirect_uri and
 * endpoint are written only when non-null. issuerInitiated is always written. Each attribute is
 * set with a null namespace, so it comes out unqualified.
 */
package org.opensaml.saml2.core.impl;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.ChangeNotifyRequest;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.w3c.dom.Element;

/**
 * SAML Change Notification ChangeNotifyRequest Marshaller
 */
public class ChangeNotifyRequestMarshaller extends RequestAbstractTypeMarshaller {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void marshallAttributes(XMLObject samlElement, Element domElement) throws MarshallingException {
        ChangeNotifyRequest changeNotifyRequest = (ChangeNotifyRequest) samlElement;

        if (changeNotifyRequest.getExpires() != null) {
            // The date text comes from the SAML date formatter held by Configuration, so its form
            // follows however that formatter is configured.
            String expiresStr = Configuration.getSAMLDateFormatter().print(changeNotifyRequest.getExpires());
            domElement.setAttributeNS(null, ChangeNotifyRequest.EXPIRES_ATTRIB_NAME, expiresStr);
        }
        if (changeNotifyRequest.getProtocol() != null) {
            domElement.setAttributeNS(null, ChangeNotifyRequest.PROTOCOL_ATTRIB_NAME, changeNotifyRequest.getProtocol());
        }
        if (changeNotifyRequest.getRedirectURI() != null) {
            domElement.setAttributeNS(null, ChangeNotifyRequest.REDIRECT_URI_ATTRIBUTE_NAME,
                    changeNotifyRequest.getRedirectURI());
        }
        if (changeNotifyRequest.getEndpoint() != null) {
            domElement.setAttributeNS(null, ChangeNotifyRequest.ENDPOINT_ATTRIB_NAME, changeNotifyRequest.getEndpoint());
        }
        // Always written because the value is a primitive with no unset state. A request whose
        // flag was never set still comes out as issuerInitiated="true".
        domElement.setAttributeNS(null, ChangeNotifyRequest.ISSUER_INITIATED_ATTRIB_NAME,
                Boolean.toString(changeNotifyRequest.isIssuerInitiated()));

        // Attributes from the base class are added only after this element's own attributes.
        super.marshallAttributes(samlElement, domElement);
    }
}
