package org.opensaml.saml2.core;

import java.util.List;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.xml.SAMLNotifyConstants;

/**
 * SAML 2.0 ChangeNotifyRequest.
 *
 */
public interface ChangeNotifyRequest extends RequestAbstractType {

    /** Element local name. */
    public final static String DEFAULT_ELEMENT_LOCAL_NAME = "ChangeNotifyRequest";

    /** Default element name. */
    public final static QName DEFAULT_ELEMENT_NAME =
        new QName(SAMLNotifyConstants.SAML20N_NS, DEFAULT_ELEMENT_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);

    /** Local name of the XSI type. */
    public final static String TYPE_LOCAL_NAME = "ChangeNotifyRequestType";

    /** QName of the XSI type. */
    public final static QName TYPE_NAME =
        new QName(SAMLNotifyConstants.SAML20N_NS, TYPE_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);

    /**
     * SAML Name of the Expires attribute.
     */
    public final static String EXPIRES_ATTRIB_NAME = "expires";

    /** SAML Name of the Protocol attribute. */
    public final static String PROTOCOL_ATTRIB_NAME = "protocol";

    /** SAML Name of the Endpoint attribute. */
    public final static String ENDPOINT_ATTRIB_NAME = "endpoint";

    /** SAML Name of the IssuerInitiated attribute. */
    public final static String ISSUER_INITIATED_ATTRIB_NAME = "issuerInitiated";

    /** Name of the Redirect URI attribute. */
    public final static String REDIRECT_URI_ATTRIBUTE_NAME = "redirect_uri";

    /**
     * Gets the expires attribute value.
     * 
     * @return the expires attribute value.
     */
    public DateTime getExpires();

    /**
     * Sets the expires attribute value.
     * 
     * @param expires value to set.
     */
    public void setExpires(DateTime expires);

    /**
     * Gets the protocol attribute value.
     * 
     * @return the protocol attribute value.
     */
    public String getProtocol();

    /**
     * Sets the protocol attribute value.
     * 
     * @param protocol value to set.
     */
    public void setProtocol(String protocol);

    /**
     * Gets the endpoint attribute value.
     * 
     * @return the endpoint attribute value.
     */
    public String getEndpoint();

    /**
     * Sets the endpoint attribute value.
     * 
     * @param endpoint value to set.
     */
    public void setEndpoint(String endpoint);

    /**
     * Gets the issuer initiated flag attribute value.
     * 
     * @return the issuer initiated flag attribute value.
     */
    public boolean isIssuerInitiated();

    /**
     * Sets the issuer initiated flag attribute value.
     * 
     * @param isInitiated the value to set.
     */
    public void setIssuerInitiated(boolean isInitiated);

    /**
     * Gets the redirect URI.
     * 
     * @return the redirect URI.
     */
    public String getRedirectURI();

    /**
     * Sets the Redirect URI.
     * 
     * @param redirectURI the value to set.
     */
    public void setRedirectURI(String redirectURI);

    /**
     * Gets the ChangeNotifyRequest element's NewSubject children. This returned list is mutable, writable, and ordered.
     * 
     * @return the set of NewSubject values.
     */
    public List<NewSubject> getNewSubjects();

    /**
     * Gets the ChangeNotifyRequest element's ModifySubject children. This returned list is mutable, writable, and
     * ordered.
     * 
     * @return the set of ModifySubject values.
     */
    public List<ModifySubject> getModifySubjects();

    /**
     * Gets the ChangeNotifyRequest element's RetireSubject children. This returned list is mutable, writable, and
     * ordered.
     * 
     * @return the set of RetireSubject values.
     */
    public List<RetireSubject> getRetireSubjects();

}
