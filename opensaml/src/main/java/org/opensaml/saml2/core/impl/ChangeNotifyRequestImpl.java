/*
 * Holds a change notify request in memory: five attribute values and three child lists for new,
 * modified and retired subjects, on top of the request state kept by the base class. The
 * unmarshaller fills it through the setters and the list getters, and the marshaller reads it back
 * through the getters. getOrderedChildren decides the order in which child elements are written
 * out. The lists are created once in the constructor and never replaced, so children are changed
 * by editing the lists the getters return. issuerInitiated starts as true and the other attributes
 * start as null.
 */
package org.opensaml.saml2.core.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.ChangeNotifyRequest;
import org.opensaml.saml2.core.ModifySubject;
import org.opensaml.saml2.core.NewSubject;
import org.opensaml.saml2.core.RetireSubject;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.util.XMLObjectChildrenList;

/**
 * Implementation of SAML 2.0 Change Notification ChangeNotifyRequest
 */
public class ChangeNotifyRequestImpl extends RequestAbstractTypeImpl implements ChangeNotifyRequest {
    
    /** NewSubject elements */
    private final XMLObjectChildrenList<NewSubject> newSubjects;
    
    /** ModifySubject elements */
    private final XMLObjectChildrenList<ModifySubject> modifySubjects;
    
    /** RetireSubject element */
    private final XMLObjectChildrenList<RetireSubject> retireSubjects;
    
    /** Expires attribute */
    private DateTime expires;
    
    /** IssuerInitiated attribute */
    private boolean issuerInitiated = true;
    
    /** Endpoint attribute */
    private String endpoint;
    
    /** RedirectURI attribute */
    private String redirectURI;
       
    /** Protocol attribute */
    private String protocol;
    
    /**
     * Constructor.
     *
     * @param namespaceURI the namespace the element is in
     * @param elementLocalName the local name of the XML element this Object represents
     * @param namespacePrefix the prefix for the given namespace
     */
    protected ChangeNotifyRequestImpl(String namespaceURI, String elementLocalName, String namespacePrefix) {
        super(namespaceURI, elementLocalName, namespacePrefix);

        // Each list is created with this request as its owner, so an element added through
        // getNewSubjects and the others becomes a child of this object. Because the fields are
        // final, the same list instances back the getters for the object's whole life.
        newSubjects = new XMLObjectChildrenList<NewSubject>(this);
        modifySubjects = new XMLObjectChildrenList<ModifySubject>(this);
        retireSubjects = new XMLObjectChildrenList<RetireSubject>(this);
    }
    
    /**
     * {@inheritDoc}
     */
    public String getEndpoint() {
        return this.endpoint;
    }
    
    /**
     * {@inheritDoc}
     */
    public DateTime getExpires() {
        return this.expires;
    }
    
    /**
     * {@inheritDoc}
     */
    public List<ModifySubject> getModifySubjects() {
        return this.modifySubjects;
    }
    
    /**
     * {@inheritDoc}
     */
    public List<NewSubject> getNewSubjects() {
        // Returns the live list, not a copy, so adding or removing here changes what
        // getOrderedChildren and the marshaller see.
        return this.newSubjects;
    }
    
    /**
     * {@inheritDoc}
     */
    public List<XMLObject> getOrderedChildren() {
        ArrayList<XMLObject> children = new ArrayList<XMLObject>(); 
        
        // Children from the base class come first, then every NewSubject, every ModifySubject and
        // every RetireSubject in that fixed order. For example, an Issuer from the base class, two
        // NewSubjects and one RetireSubject give [Issuer, New1, New2, Retire1].
        List<XMLObject> superChildren = super.getOrderedChildren();
        if (superChildren != null) {
            children.addAll(superChildren);
        }
        children.addAll(newSubjects);
        children.addAll(modifySubjects);
        children.addAll(retireSubjects);
    
        // With no children at all this returns null rather than an empty list, so callers must
        // handle null. Otherwise the list is unmodifiable and cannot be used to change the
        // children.
        if (children.size() == 0) {
            return null;
        } else {
            return Collections.unmodifiableList(children);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public String getProtocol() {
        return this.protocol;
    }

    /**
     * {@inheritDoc}
     */
    public String getRedirectURI() {
        return this.redirectURI;
    }

    /**
     * {@inheritDoc}
     */
    public List<RetireSubject> getRetireSubjects() {
        return this.retireSubjects;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isIssuerInitiated() {
        // Reports true until a setter says otherwise, because the field starts as true.
        return this.issuerInitiated;
    }

    /**
     * {@inheritDoc}
     */
    public void setEndpoint(String endpoint) {
        // Stores whatever prepareForAssignment returns for the old and new values. In OpenSAML
        // this drops the cached DOM of this object and its ancestors when the value changes, so
        // the next marshall reflects the change.
        this.endpoint = prepareForAssignment(this.endpoint, endpoint);
    }
        
    /**
     * {@inheritDoc}
     */
    public void setExpires(DateTime expires) {
        this.expires = prepareForAssignment(this.expires, expires);
    }
    
    /**
     * {@inheritDoc}
     */
    public void setIssuerInitiated(boolean issuerInitiated) {
        this.issuerInitiated = prepareForAssignment(this.issuerInitiated, issuerInitiated);
    }
    
    /**
     * Has no effect; NewSubject children are changed through {@link #getNewSubjects()}.
     *
     * @param newSubjects ignored
     */
    public void setNewSubjects(List<NewSubject> newSubjects) {
    }
       
    /**
     * {@inheritDoc}
     */
    public void setProtocol(String protocol) {
        this.protocol = prepareForAssignment(this.protocol, protocol);
    }

    /**
     * {@inheritDoc}
     */
    public void setRedirectURI(String redirectURI) {
        this.redirectURI = prepareForAssignment(this.redirectURI, redirectURI);
    }
}
