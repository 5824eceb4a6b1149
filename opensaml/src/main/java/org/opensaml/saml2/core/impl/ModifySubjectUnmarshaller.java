/*
 * Unmarshals ModifySubject children. Attribute elements are appended to the parent's attribute
 * list, and every other child goes to the shared identifier handling.
 */
package org.opensaml.saml2.core.impl;

import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.ModifySubject;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;

/**
 * UnMarshaller for {@link org.opensaml.saml2.core.ModifySubject}s child elements.
 */
public class ModifySubjectUnmarshaller extends ChangeSubjectTypeUnmarshaller {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processChildElement(XMLObject parentSAMLObject, XMLObject childSAMLObject)
            throws UnmarshallingException {
        ModifySubject changeSubjectType = (ModifySubject) parentSAMLObject;
        // Attributes are tested first and appended in document order. Non-attribute children reach
        // the base class, which sets the identifier slots or defers further.
        if (childSAMLObject instanceof Attribute) {
            changeSubjectType.getAttributes().add((Attribute) childSAMLObject);
        } else {
            super.processChildElement(parentSAMLObject, childSAMLObject);
        }
    }
}
