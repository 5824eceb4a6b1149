/*
 * Creates ChangeNotifyRequestImpl objects. The no-argument buildObject supplies the change
 * notification namespace, the ChangeNotifyRequest element name and the samln prefix, then
 * delegates to the three-argument form, which passes whatever names it is given straight to the
 * constructor.
 */
package org.opensaml.saml2.core.impl;

import org.opensaml.common.impl.AbstractSAMLObjectBuilder;
import org.opensaml.common.xml.SAMLNotifyConstants;
import org.opensaml.saml2.core.ChangeNotifyRequest;

/**
 * SAML 2.0 Change Notification ChangeNotifyRequest Builder
 */
public class ChangeNotifyRequestBuilder extends AbstractSAMLObjectBuilder<ChangeNotifyRequest> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ChangeNotifyRequest buildObject() {
        return this.buildObject(SAMLNotifyConstants.SAML20N_NS, ChangeNotifyRequest.DEFAULT_ELEMENT_LOCAL_NAME,
                SAMLNotifyConstants.SAML20N_PREFIX);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChangeNotifyRequest buildObject(String namespaceURI, String localName, String namespacePrefix) {
        return new ChangeNotifyRequestImpl(namespaceURI, localName, namespacePrefix);
    }
}
