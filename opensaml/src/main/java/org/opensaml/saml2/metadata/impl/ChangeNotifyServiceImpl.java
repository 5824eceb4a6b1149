/*
 * ChangeNotifyService implementation adding no state or behavior of its own; all endpoint handling
 * is inherited from EndpointImpl.
 */
package org.opensaml.saml2.metadata.impl;

import org.opensaml.saml2.metadata.ChangeNotifyService;

public class ChangeNotifyServiceImpl extends EndpointImpl implements ChangeNotifyService {
	
	 protected ChangeNotifyServiceImpl(String namespaceURI, String elementLocalName, String namespacePrefix) {
	        super(namespaceURI, elementLocalName, namespacePrefix);
	 }
}
