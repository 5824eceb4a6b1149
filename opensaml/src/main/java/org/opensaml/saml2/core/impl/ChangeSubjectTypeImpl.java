/*
 * Holds the one subject identifier carried by a subject-change element, in one of three slots
 * (NameID, EncryptedID, BaseID), and is the shared base that ModifySubject, NewSubject and
 * RetireSubject extend. The setters route every assignment through the inherited
 * prepareForAssignment, and getOrderedChildren reports the filled slots for marshalling.
 */
package org.opensaml.saml2.core.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opensaml.common.impl.AbstractSAMLObject;
import org.opensaml.saml2.core.BaseID;
import org.opensaml.saml2.core.ChangeSubjectType;
import org.opensaml.saml2.core.EncryptedID;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.XMLObject;

/**
 * Concrete implementation of the {@link org.opensaml.saml2.core.ChangeSubjectType}.
 */
public class ChangeSubjectTypeImpl extends AbstractSAMLObject implements ChangeSubjectType {

    /** Changed Name. */
    private NameID nameID;

    /** Changed EncryptedID. */
    private EncryptedID encryptedID;

    /** Changed BaseID. */
    private BaseID baseID;

    /**
     * Constructor.
     * 
     * @param namespaceURI namespace URI
     * @param elementLocalName element local name
     * @param namespacePrefix namespace prefix
     */
    protected ChangeSubjectTypeImpl(String namespaceURI, String elementLocalName, String namespacePrefix) {
        super(namespaceURI, elementLocalName, namespacePrefix);
    }

    /** {@inheritDoc} */
    public BaseID getBaseID() {
        return baseID;
    }

    /** {@inheritDoc} */
    public EncryptedID getEncryptedID() {
        return encryptedID;
    }

    /** {@inheritDoc} */
    public NameID getNameID() {
        return nameID;
    }

    /** {@inheritDoc} */
    public List<XMLObject> getOrderedChildren() {
        // Builds a new list on each call in the fixed order NameID, EncryptedID, BaseID, skipping
        // null slots. With only a BaseID set the result has one element, and with nothing set it
        // is empty. The returned list is read-only, so children are changed through the setters.
        ArrayList<XMLObject> children = new ArrayList<XMLObject>();

        if (nameID != null) {
            children.add(nameID);
        }

        if (encryptedID != null) {
            children.add(encryptedID);
        }

        if (baseID != null) {
            children.add(baseID);
        }

        return Collections.unmodifiableList(children);
    }

    /** {@inheritDoc} */
    public void setBaseID(BaseID baseID) {
        // Passes the old and new values to prepareForAssignment and stores what it returns, so
        // replacing a slot or clearing it with null goes through the superclass rather than a bare
        // field write.
        this.baseID = prepareForAssignment(this.baseID, baseID);
    }

    /** {@inheritDoc} */
    public void setEncryptedID(EncryptedID encryptedID) {
        this.encryptedID = prepareForAssignment(this.encryptedID, encryptedID);
    }

    /** {@inheritDoc} */
    public void setNameID(NameID nameID) {
        this.nameID = prepareForAssignment(this.nameID, nameID);
    }

}
