/*
 * Fills a ChangeNotifyRequest from parsed XML. processAttribute compares each attribute's local
 * name with the five request attribute names and calls the matching setter; any other name goes to
 * the base request unmarshaller. processChildElement places each child, already turned into an
 * object, into the NewSubject, ModifySubject or RetireSubject list according to its type, and
 * passes any other child to the base class.
 */
package org.opensaml.saml2.core.impl;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.opensaml.saml2.core.ChangeNotifyRequest;
import org.opensaml.saml2.core.ModifySubject;
import org.opensaml.saml2.core.NewSubject;
import org.opensaml.saml2.core.RetireSubject;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSBooleanValue;
import org.opensaml.xml.io.UnmarshallingException;
import org.w3c.dom.Attr;

/**
 * SAML ChangeNotifyRequest Unmarshaller
 */
public class ChangeNotifyRequestUnmarshaller extends RequestAbstractTypeUnmarshaller {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processAttribute(XMLObject samlObject, Attr attribute) throws UnmarshallingException {
        ChangeNotifyRequest changeNotifyRequest = (ChangeNotifyRequest) samlObject;

        // Only the local name is compared, so a prefix on the attribute does not affect which
        // branch is taken.
        if (attribute.getLocalName().equals(ChangeNotifyRequest.ISSUER_INITIATED_ATTRIB_NAME)) {
            // Read as xs:boolean: "true" and "1" give true. Any other value, including "0",
            // becomes false.
            changeNotifyRequest.setIssuerInitiated(XSBooleanValue.valueOf(attribute.getValue()).getValue());
        } else if (attribute.getLocalName().equals(ChangeNotifyRequest.PROTOCOL_ATTRIB_NAME)) {
            changeNotifyRequest.setProtocol(attribute.getValue());
        } else if (attribute.getLocalName().equals(ChangeNotifyRequest.ENDPOINT_ATTRIB_NAME)) {
            changeNotifyRequest.setEndpoint(attribute.getValue());
        } else if (attribute.getLocalName().equals(ChangeNotifyRequest.EXPIRES_ATTRIB_NAME)) {
            // Joda parses the text as an ISO date-time in the UTC chronology, so the stored value
            // is expressed in UTC whatever offset the text carries. Text that is not a valid ISO
            // date-time makes Joda throw IllegalArgumentException, which is not caught here.
            changeNotifyRequest.setExpires(new DateTime(attribute.getValue(), ISOChronology.getInstanceUTC()));
        } else if (attribute.getLocalName().equals(ChangeNotifyRequest.REDIRECT_URI_ATTRIBUTE_NAME)) {
            changeNotifyRequest.setRedirectURI(attribute.getValue());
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
        ChangeNotifyRequest changeNotifyRequest = (ChangeNotifyRequest) parentSAMLObject;

        // Each child is appended, so within one list the children keep their document order. The
        // three types are separate subtypes of ChangeSubjectType, so at most one branch matches. A
        // child of another type, such as an Issuer, is left to the base class.
        if (childSAMLObject instanceof NewSubject) {
            changeNotifyRequest.getNewSubjects().add((NewSubject) childSAMLObject);
        } else if (childSAMLObject instanceof ModifySubject) {
            changeNotifyRequest.getModifySubjects().add((ModifySubject) childSAMLObject);
        } else if (childSAMLObject instanceof RetireSubject) {
            changeNotifyRequest.getRetireSubjects().add((RetireSubject) childSAMLObject);
        } else {
            super.processChildElement(parentSAMLObject, childSAMLObject);
        }
    }
}
