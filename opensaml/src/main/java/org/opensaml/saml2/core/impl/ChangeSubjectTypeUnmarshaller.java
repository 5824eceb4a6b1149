/*
 * Abstract unmarshaller shared by the subject-change unmarshallers. It routes each parsed
 * identifier child into the matching setter on the parent. Subclasses handle their own extra
 * children first, then defer here.
 */
package org.opensaml.saml2.core.impl;

import org.opensaml.common.impl.AbstractSAMLObjectUnmarshaller;
import org.opensaml.saml2.core.BaseID;
import org.opensaml.saml2.core.ChangeSubjectType;
import org.opensaml.saml2.core.EncryptedID;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;

/**
 * UnMarshaller for {@link org.opensaml.saml2.core.ChangeSubjectType}s child elements.
 */
public abstract class ChangeSubjectTypeUnmarshaller extends AbstractSAMLObjectUnmarshaller {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processChildElement(XMLObject parentSAMLObject, XMLObject childSAMLObject)
            throws UnmarshallingException {
        ChangeSubjectType changeSubjectType = (ChangeSubjectType) parentSAMLObject;
        // The checks run in the order BaseID, NameID, EncryptedID, and the first match wins.
        // Because these are setters, a second identifier of the same kind replaces the first. Any
        // other child falls through to the superclass handler.
        if (childSAMLObject instanceof BaseID) {
            changeSubjectType.setBaseID((BaseID) childSAMLObject);
        } else if (childSAMLObject instanceof NameID) {
            changeSubjectType.setNameID((NameID) childSAMLObject);
        } else if (childSAMLObject instanceof EncryptedID) {
            changeSubjectType.setEncryptedID((EncryptedID) childSAMLObject);
        } else {
            super.processChildElement(parentSAMLObject, childSAMLObject);
        }
    }
}
