package org.opensaml.saml2.metadata.impl;

/**
 * An Unmarshaller for {@link org.opensaml.saml2.metadata.ChangeNotifyService} objects.
 */
public class ChangeNotifyServiceUnmarshaller extends EndpointUnmarshaller {

}
