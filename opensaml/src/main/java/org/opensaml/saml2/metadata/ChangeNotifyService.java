package org.opensaml.saml2.metadata;

import javax.xml.namespace.QName;

import org.opensaml.common.xml.SAMLConstants;

/**
 * SAML 2.0 Metadata Extension Schema ChangeNotifyService
 */
public interface ChangeNotifyService extends Endpoint {
  

    /** Element name, no namespace. */
    public final static String DEFAULT_ELEMENT_LOCAL_NAME = "ChangeNotifyService";

    /** Default element name. */
    public final static QName DEFAULT_ELEMENT_NAME = new QName(
            SAMLConstants.SAML20MD_NS, DEFAULT_ELEMENT_LOCAL_NAME, SAMLConstants.SAML20MD_PREFIX);
    
}
