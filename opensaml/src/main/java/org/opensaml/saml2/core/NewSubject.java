package org.opensaml.saml2.core;

import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.common.xml.SAMLNotifyConstants;

/**
 * NewSubject.
 */
public interface NewSubject extends ChangeSubjectType {

    /** Element local name. */
    public final static String DEFAULT_ELEMENT_LOCAL_NAME = "NewSubject";

    /** Default element name. */
    public final static QName DEFAULT_ELEMENT_NAME =
            new QName(SAMLNotifyConstants.SAML20N_NS, DEFAULT_ELEMENT_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);

    /** Local name of the XSI type. */
    public final static String TYPE_LOCAL_NAME = "NewSubjectType";

    /** QName of the XSI type. */
    public final static QName TYPE_NAME =
            new QName(SAMLNotifyConstants.SAML20N_NS, TYPE_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);

    /**
     * Gets the list of attribute values. This returned list is mutable and ordered.
     * 
     * @return The Attributes associated with this subject.
     */
    public List<Attribute> getAttributes();

}
