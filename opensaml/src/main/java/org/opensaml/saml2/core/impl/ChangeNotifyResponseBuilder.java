/*
 * Creates ChangeNotifyResponseImpl objects. The no-argument buildObject supplies the change
 * notification namespace, the ChangeNotifyResponse element name and the samln prefix, then
 * delegates to the three-argument form, which passes the given names straight to the constructor.
 */
package org.opensaml.saml2.core.impl;

import org.opensaml.common.impl.AbstractSAMLObjectBuilder;
import org.opensaml.common.xml.SAMLNotifyConstants;
import org.opensaml.saml2.core.ChangeNotifyResponse;

/**
 * SAML 2.0 Change Notification ChangeNotifyResponse Builder
 */
public class ChangeNotifyResponseBuilder extends AbstractSAMLObjectBuilder<ChangeNotifyResponse> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ChangeNotifyResponse buildObject() {
        return buildObject(SAMLNotifyConstants.SAML20N_NS, ChangeNotifyResponse.DEFAULT_ELEMENT_LOCAL_NAME,
                SAMLNotifyConstants.SAML20N_PREFIX);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChangeNotifyResponse buildObject(String namespaceUri, String localName, String namespacePrefix) {
        return new ChangeNotifyResponseImpl(namespaceUri, localName, namespacePrefix);
    }
}
