package org.opensaml.saml2.core.impl;

import org.opensaml.saml2.core.RetireSubject;

/**
 * Concrete implementation of the {@link org.opensaml.saml2.core.RetireSubject}.
 */
public class RetireSubjectImpl extends ChangeSubjectTypeImpl implements RetireSubject {

    /**
     * Constructor.
     * 
     * @param namespaceURI namespace URI
     * @param elementLocalName element local name
     * @param namespacePrefix namespace prefix
     */
    protected RetireSubjectImpl(String namespaceURI, String elementLocalName, String namespacePrefix) {
        // This type has no Attributes. Its children are only the inherited identifier fields.
        super(namespaceURI, elementLocalName, namespacePrefix);
    }

}
