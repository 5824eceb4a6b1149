/*
 * Creates RetireSubjectImpl instances, either under the default notification-protocol element name
 * or under a namespace, local name and prefix supplied by the caller.
 */
package org.opensaml.saml2.core.impl;

import org.opensaml.common.impl.AbstractSAMLObjectBuilder;
import org.opensaml.common.xml.SAMLNotifyConstants;
import org.opensaml.saml2.core.RetireSubject;

/**
 * Builder of {@link org.opensaml.saml2.core.RetireSubject} objects.
 */
public class RetireSubjectBuilder extends AbstractSAMLObjectBuilder<RetireSubject> {
    
    /** {@inheritDoc} */
    @Override
    public RetireSubject buildObject() {
        // Delegates to the three-argument overload with the SAML20N namespace, the element's
        // default local name and the SAML20N prefix.
        return buildObject(SAMLNotifyConstants.SAML20N_NS, RetireSubject.DEFAULT_ELEMENT_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);
    }

    /** {@inheritDoc} */
    @Override
    public RetireSubject buildObject(String namespaceURI, String localName, String namespacePrefix) {
        return new RetireSubjectImpl(namespaceURI, localName, namespacePrefix);
    }
}
