package org.opensaml.saml2.metadata.impl;

/**
 * A Marshaller for {@link org.opensaml.saml2.metadata.ChangeNotifyService} objects.
 */
public class ChangeNotifyServiceMarshaller extends EndpointMarshaller {

}
