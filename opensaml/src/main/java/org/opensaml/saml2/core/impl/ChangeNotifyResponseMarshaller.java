/*
 * Writes a ChangeNotifyResponse's own attributes onto its DOM element, then lets the base status
 * response marshaller add the shared attributes. actionAfter, redirect_uri and endpoint appear
 * only when non-null. actionDeclined and issuerInitiated are always written. Each attribute is set
 * with a null namespace, so it is unqualified.
 */
package org.opensaml.saml2.core.impl;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.ChangeNotifyResponse;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.w3c.dom.Element;

/**
 * SAML Change Notification ChangeNotifyResponse Marshaller
 */
public class ChangeNotifyResponseMarshaller extends StatusResponseTypeMarshaller {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void marshallAttributes(XMLObject samlElement, Element domElement) throws MarshallingException {
        ChangeNotifyResponse changeNotifyResponse = (ChangeNotifyResponse) samlElement;

        if (changeNotifyResponse.getActionAfter() != null) {
            // The date is printed with the SAML date formatter from Configuration, so the text
            // follows that formatter's setup.
            String actionAfterStr = Configuration.getSAMLDateFormatter().print(changeNotifyResponse.getActionAfter());
            domElement.setAttributeNS(null, ChangeNotifyResponse.ACTION_AFTER_ATTRIB_NAME, actionAfterStr);
        }
        if (changeNotifyResponse.getRedirectURI() != null) {
            domElement.setAttributeNS(null, ChangeNotifyResponse.REDIRECT_URI_ATTRIBUTE_NAME,
                    changeNotifyResponse.getRedirectURI());
        }
        if (changeNotifyResponse.getEndpoint() != null) {
            domElement.setAttributeNS(null, ChangeNotifyResponse.ENDPOINT_ATTRIB_NAME, changeNotifyResponse.getEndpoint());
        }

        // Both flags are primitives and are always written. A response left at its defaults comes
        // out with actionDeclined="false" and issuerInitiated="true".
        domElement.setAttributeNS(null, ChangeNotifyResponse.ACTION_DECLINED_ATTRIBUTE_NAME,
                Boolean.toString(changeNotifyResponse.isActionDeclined()));
        domElement.setAttributeNS(null, ChangeNotifyResponse.ISSUER_INITIATED_ATTRIB_NAME,
                Boolean.toString(changeNotifyResponse.isIssuerInitiated()));

        // Attributes from the base class are added after this element's own attributes.
        super.marshallAttributes(samlElement, domElement);
    }
}
