/*
 * Fills a ChangeNotifyResponse from parsed XML. processAttribute matches each attribute's local
 * name against the five response attribute names and calls the matching setter; any other name is
 * passed to the base status response unmarshaller. processChildElement places each child, already
 * turned into an object, into the NewSubject, ModifySubject or RetireSubject list by type, and
 * hands any other child to the base class.
 */
package org.opensaml.saml2.core.impl;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.opensaml.saml2.core.ChangeNotifyResponse;
import org.opensaml.saml2.core.ModifySubject;
import org.opensaml.saml2.core.NewSubject;
import org.opensaml.saml2.core.RetireSubject;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSBooleanValue;
import org.opensaml.xml.io.UnmarshallingException;
import org.w3c.dom.Attr;

/**
 * SAML Change Notification ChangeNotifyResponse Unmarshaller
 */
public class ChangeNotifyResponseUnmarshaller extends StatusResponseTypeUnmarshaller {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processAttribute(XMLObject samlObject, Attr attribute) throws UnmarshallingException {
        ChangeNotifyResponse changeNotifyResponse = (ChangeNotifyResponse) samlObject;

        // Only the local name is compared, so the attribute's prefix plays no part in choosing the
        // branch.
        if (attribute.getLocalName().equals(ChangeNotifyResponse.ISSUER_INITIATED_ATTRIB_NAME)) {
            // Read as xs:boolean: "true" and "1" give true. Any other value, such as "0" or "yes",
            // becomes false.
            changeNotifyResponse.setIssuerInitiated(XSBooleanValue.valueOf(attribute.getValue()).getValue());
        } else if (attribute.getLocalName().equals(ChangeNotifyResponse.ENDPOINT_ATTRIB_NAME)) {
            changeNotifyResponse.setEndpoint(attribute.getValue());
        } else if (attribute.getLocalName().equals(ChangeNotifyResponse.REDIRECT_URI_ATTRIBUTE_NAME)) {
            changeNotifyResponse.setRedirectURI(attribute.getValue());
        } else if (attribute.getLocalName().equals(ChangeNotifyResponse.ACTION_AFTER_ATTRIB_NAME)) {
            // Joda parses the text as an ISO date-time in the UTC chronology, so the stored value
            // is in UTC whatever offset the text carries. Text that does not parse makes Joda
            // throw IllegalArgumentException, which this method does not catch.
            changeNotifyResponse.setActionAfter(new DateTime(attribute.getValue(), ISOChronology.getInstanceUTC()));
        } else if (attribute.getLocalName().equals(ChangeNotifyResponse.ACTION_DECLINED_ATTRIBUTE_NAME)) {
            // Uses the same xs:boolean reading as issuerInitiated, so "1" sets the flag to true.
            changeNotifyResponse.setActionDeclined(XSBooleanValue.valueOf(attribute.getValue()).getValue());
        } else {
            super.processAttribute(samlObject, attribute);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processChildElement(XMLObject parentSAMLObject, XMLObject childSAMLObject)
            throws UnmarshallingException {
        ChangeNotifyResponse changeNotifyResponse = (ChangeNotifyResponse) parentSAMLObject;

        // Children are appended in document order within their own list. Because the three subject
        // types are separate subtypes, at most one branch applies. A child of any other type, such
        // as a Status, is left to the base class.
        if (childSAMLObject instanceof NewSubject) {
            changeNotifyResponse.getNewSubjects().add((NewSubject) childSAMLObject);
        } else if (childSAMLObject instanceof ModifySubject) {
            changeNotifyResponse.getModifySubjects().add((ModifySubject) childSAMLObject);
        } else if (childSAMLObject instanceof RetireSubject) {
            changeNotifyResponse.getRetireSubjects().add((RetireSubject) childSAMLObject);
        } else {
            super.processChildElement(parentSAMLObject, childSAMLObject);
        }
    }
}
