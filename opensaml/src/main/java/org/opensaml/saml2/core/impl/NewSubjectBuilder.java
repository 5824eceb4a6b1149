/*
 * Creates NewSubjectImpl instances, either under the default notification-protocol element name or
 * under a namespace, local name and prefix supplied by the caller.
 */
package org.opensaml.saml2.core.impl;

import org.opensaml.common.impl.AbstractSAMLObjectBuilder;
import org.opensaml.common.xml.SAMLNotifyConstants;
import org.opensaml.saml2.core.NewSubject;

/**
 * Builder of {@link org.opensaml.saml2.core.NewSubject} objects.
 */
public class NewSubjectBuilder extends AbstractSAMLObjectBuilder<NewSubject> {
    
    /** {@inheritDoc} */
    @Override
    public NewSubject buildObject() {
        // Delegates to the three-argument overload with the SAML20N namespace, the element's
        // default local name and the SAML20N prefix.
        return buildObject(SAMLNotifyConstants.SAML20N_NS, NewSubject.DEFAULT_ELEMENT_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);
    }

    /** {@inheritDoc} */
    @Override
    public NewSubject buildObject(String namespaceURI, String localName, String namespacePrefix) {
        return new NewSubjectImpl(namespaceURI, localName, namespacePrefix);
    }
}
