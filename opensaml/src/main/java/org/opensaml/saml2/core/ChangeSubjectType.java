package org.opensaml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.xml.SAMLNotifyConstants;

/**
 * SAML 2.0 ChangeSubjectType.
 *
 */
public interface ChangeSubjectType extends SAMLObject {

    /** Element local name. */
    public final static String DEFAULT_ELEMENT_LOCAL_NAME = "ChangeSubjectType";

    /** Default element name. */
    public final static QName DEFAULT_ELEMENT_NAME = new QName(SAMLNotifyConstants.SAML20N_NS, DEFAULT_ELEMENT_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);

    /** Local name of the XSI type. */
    public final static String TYPE_LOCAL_NAME = "ChangeSubjectType";

    /** QName of the XSI type. */
    public final static QName TYPE_NAME = new QName(SAMLNotifyConstants.SAML20N_NS, TYPE_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);

    /**
     * Gets the BaseID element.
     * 
     * @return the BaseID element
     */
    public BaseID getBaseID();

    /**
     * Gets the NameID element.
     * 
     * @return the NameID element
     */
    public NameID getNameID();

    /**
     * Sets this element's EncryptedID.
     * 
     * @param id
     *            the new value
     */
    public void setEncryptedID(EncryptedID id);

    /**
     * Gets this element's EncryptedID.
     * 
     * @return this element's EncryptedID
     */
    public EncryptedID getEncryptedID();

    /**
     * Sets this element's BaseID.
     * 
     * @param id
     *            the new value
     */
    public void setBaseID(BaseID id);

    /**
     * Sets this element's NameID.
     * 
     * @param id
     *            the new value
     */
    public void setNameID(NameID id);
}
