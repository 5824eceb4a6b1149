package org.opensaml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.common.xml.SAMLNotifyConstants;

/**
 * RetireSubject.
 */
public interface RetireSubject extends ChangeSubjectType {

    /** Element local name. */
    public final static String DEFAULT_ELEMENT_LOCAL_NAME = "RetireSubject";

    /** Default element name. */
    public final static QName DEFAULT_ELEMENT_NAME = new QName(SAMLNotifyConstants.SAML20N_NS,
            DEFAULT_ELEMENT_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);

    /** Local name of the XSI type. */
    public final static String TYPE_LOCAL_NAME = "RetireSubjectType";

    /** QName of the XSI type. */
    public final static QName TYPE_NAME = new QName(SAMLNotifyConstants.SAML20N_NS, TYPE_LOCAL_NAME,
            SAMLNotifyConstants.SAML20N_PREFIX);

}
