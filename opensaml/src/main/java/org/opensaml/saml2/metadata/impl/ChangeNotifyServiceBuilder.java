/*
 * Creates ChangeNotifyService objects; the no-argument buildObject supplies the SAML 2.0 metadata
 * namespace, local name and prefix, then delegates to the three-argument form.
 */
package org.opensaml.saml2.metadata.impl;

import org.opensaml.common.impl.AbstractSAMLObjectBuilder;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.ChangeNotifyService;

public class ChangeNotifyServiceBuilder extends AbstractSAMLObjectBuilder<ChangeNotifyService> {
	
	@Override
	public ChangeNotifyService buildObject() {
        return buildObject(SAMLConstants.SAML20MD_NS, ChangeNotifyService.DEFAULT_ELEMENT_LOCAL_NAME, 
                SAMLConstants.SAML20MD_PREFIX);
    }

    @Override
    public ChangeNotifyService buildObject(String namespaceURI, String localName, String namespacePrefix) {
        // The given names are passed through unchanged, so the same type can be built under
        // another element name.
        return new ChangeNotifyServiceImpl(namespaceURI, localName, namespacePrefix);
    }
}
