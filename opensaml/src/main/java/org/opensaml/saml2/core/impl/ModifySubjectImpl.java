/*
 * Extends the identifier-holding base with a list of Attribute children. Marshalling order puts
 * the inherited identifier before the attributes.
 */
package org.opensaml.saml2.core.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.ModifySubject;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.util.XMLObjectChildrenList;

/**
 * Concrete implementation of the {@link org.opensaml.saml2.core.ModifySubject}.
 */
public class ModifySubjectImpl extends ChangeSubjectTypeImpl implements ModifySubject {

    /** Attributes to modify. */
    private final XMLObjectChildrenList<Attribute> attributes;

    /**
     * Constructor.
     * 
     * @param namespaceURI namespace URI
     * @param elementLocalName element local name
     * @param namespacePrefix namespace prefix
     */
    protected ModifySubjectImpl(String namespaceURI, String elementLocalName, String namespacePrefix) {
        super(namespaceURI, elementLocalName, namespacePrefix);
        // The list is created with this object as its parent, so attributes added to it are
        // attached to this element.
        attributes = new XMLObjectChildrenList<Attribute>(this);
    }

    /** {@inheritDoc} */
    public List<Attribute> getAttributes() {
        // Returns the live list, not a copy, and the unmarshaller appends parsed attributes
        // through it.
        return attributes;
    }

    /** {@inheritDoc} */
    public List<XMLObject> getOrderedChildren() {
        // Each call returns a new read-only list. For example, a NameID plus two attributes yields
        // [NameID, attribute1, attribute2].
        ArrayList<XMLObject> children = new ArrayList<XMLObject>();

        children.addAll(super.getOrderedChildren());
        children.addAll(attributes);

        return Collections.unmodifiableList(children);
    }

}
