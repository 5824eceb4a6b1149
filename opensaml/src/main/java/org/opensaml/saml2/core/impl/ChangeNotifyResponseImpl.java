/*
 * Holds a change notify response in memory: endpoint, redirect URI, issuerInitiated, actionAfter
 * and actionDeclined, plus three child lists for new, modified and retired subjects, on top of the
 * status response state kept by the base class. The unmarshaller fills it through the setters and
 * list getters, and the marshaller reads it through the getters. getOrderedChildren fixes the
 * order in which child elements are written. issuerInitiated starts as true, actionDeclined starts
 * as false, and the other attributes start as null.
 */
package org.opensaml.saml2.core.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.ChangeNotifyResponse;
import org.opensaml.saml2.core.ModifySubject;
import org.opensaml.saml2.core.NewSubject;
import org.opensaml.saml2.core.RetireSubject;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.util.XMLObjectChildrenList;

/**
 * SAML ChangeNotifyResponse
 */
public class ChangeNotifyResponseImpl extends StatusResponseTypeImpl implements ChangeNotifyResponse {

    /** NewSubject elements */
    private final XMLObjectChildrenList<NewSubject> newSubjects;

    /** ModifySubject elements */
    private final XMLObjectChildrenList<ModifySubject> modifySubjects;

    /** RetireSubject elements */
    private final XMLObjectChildrenList<RetireSubject> retireSubjects;

    /** IssuerInitiated attribute */
    private boolean issuerInitiated = true;

    /** Endpoint attribute */
    private String endpoint;

    /** RedirectURI attribute */
    private String redirectURI;

    /** ActionAfter response attribute */
    private DateTime actionAfter;

    /** ActionDeclined response attribute */
    private boolean actionDeclined = false;

    /**
     * Constructor
     * 
     * @param namespaceURI the namespace the element is in
     * @param elementLocalName the local name of the XML element this Object represents
     * @param namespacePrefix the prefix for the given namespace
     */
    protected ChangeNotifyResponseImpl(String namespaceURI, String elementLocalName, String namespacePrefix) {
        super(namespaceURI, elementLocalName, namespacePrefix);

        // The lists are owned by this response, so subjects added through the getters become its
        // children. Being final, they stay the same instances for the object's whole life.
        newSubjects = new XMLObjectChildrenList<NewSubject>(this);
        modifySubjects = new XMLObjectChildrenList<ModifySubject>(this);
        retireSubjects = new XMLObjectChildrenList<RetireSubject>(this);
    }

    /**
     * {@inheritDoc}
     */
    public DateTime getActionAfter() {
        return this.actionAfter;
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
    public List<ModifySubject> getModifySubjects() {
        return this.modifySubjects;
    }

    /**
     * {@inheritDoc}
     */
    public List<NewSubject> getNewSubjects() {
        // Returns the live list, so changes made here reach getOrderedChildren and the marshaller
        // directly.
        return this.newSubjects;
    }

    /**
     * {@inheritDoc}
     */
    public List<XMLObject> getOrderedChildren() {
        ArrayList<XMLObject> children = new ArrayList<XMLObject>();

        // Children from the base class come first, then the NewSubjects, ModifySubjects and
        // RetireSubjects in that order. For example, a Status from the base class and one
        // ModifySubject give [Status, Modify1].
        List<XMLObject> superChildren = super.getOrderedChildren();
        if (superChildren != null) {
            children.addAll(superChildren);
        }

        children.addAll(newSubjects);
        children.addAll(modifySubjects);
        children.addAll(retireSubjects);

        // Returns null, not an empty list, when there are no children. Otherwise it returns an
        // unmodifiable list that cannot be used to edit the children.
        if (children.size() == 0) {
            return null;
        } else {
            return Collections.unmodifiableList(children);
        }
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
    public boolean isActionDeclined() {

        // Reports false until set, because the field starts as false.
        return this.actionDeclined;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isIssuerInitiated() {
        // Reports true until set, because the field starts as true.
        return this.issuerInitiated;
    }

    /**
     * {@inheritDoc}
     */
    public void setActionAfter(DateTime actionAfter) {
        // Stores whatever prepareForAssignment returns. In OpenSAML that call drops the cached DOM
        // of this object and its ancestors when the value changes, so the next marshall picks up
        // the new value.
        this.actionAfter = prepareForAssignment(this.actionAfter, actionAfter);
    }

    /**
     * {@inheritDoc}
     */
    public void setActionDeclined(boolean actionDeclined) {
        this.actionDeclined = prepareForAssignment(this.actionDeclined, actionDeclined);
    }

    /**
     * {@inheritDoc}
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = prepareForAssignment(this.endpoint, endpoint);
    }

    /**
     * {@inheritDoc}
     */
    public void setIssuerInitiated(boolean issuerInitiated) {
        this.issuerInitiated = prepareForAssignment(this.issuerInitiated, issuerInitiated);
    }

    /**
     * {@inheritDoc}
     */
    public void setRedirectURI(String redirectURI) {
        this.redirectURI = prepareForAssignment(this.redirectURI, redirectURI);
    }
}
