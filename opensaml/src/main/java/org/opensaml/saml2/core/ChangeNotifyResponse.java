package org.opensaml.saml2.core;

import java.util.List;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.xml.SAMLNotifyConstants;

/**
 * ChangeNotifyResponse.
 *
 */
public interface ChangeNotifyResponse extends StatusResponseType {

    /** Element local name */
    public final static String DEFAULT_ELEMENT_LOCAL_NAME = "ChangeNotifyResponse";

    /** Default element name */
    public final static QName DEFAULT_ELEMENT_NAME =
        new QName(SAMLNotifyConstants.SAML20N_NS, DEFAULT_ELEMENT_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);

    /** Local name of the XSI type */
    public final static String TYPE_LOCAL_NAME = "ChangeNotifyResponseType";

    /** QName of the XSI type */
    public final static QName TYPE_NAME =
        new QName(SAMLNotifyConstants.SAML20N_NS, TYPE_LOCAL_NAME, SAMLNotifyConstants.SAML20N_PREFIX);

    /** SAML Name of the Endpoint attribute. */
    public final static String ENDPOINT_ATTRIB_NAME = "endpoint";

    /** SAML Name of the IssuerInitiated attribute. */
    public final static String ISSUER_INITIATED_ATTRIB_NAME = "issuerInitiated";

    /** Name of the Redirect URI attribute. */
    public final static String REDIRECT_URI_ATTRIBUTE_NAME = "redirect_uri";

    /** Name for the actionAfter attribute. */
    public final static String ACTION_AFTER_ATTRIB_NAME = "actionAfter";

    /** Name for the actionDeclined attribute. */
    public final static String ACTION_DECLINED_ATTRIBUTE_NAME = "actionDeclined";

    /**
     * Gets the endpoint attribute value.
     * 
     * @return the endpoint attribute value.
     */
    public String getEndpoint();

    /**
     * Sets the endpoint attribute value.
     * 
     * @param endpoint the value to set on the endpoint.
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
     * Gets the actionAfter attribute value.
     * 
     * @return the actionAfter attribute value.
     */
    public DateTime getActionAfter();

    /**
     * Sets the actionAfter attribute value.
     * 
     * @param actionAfter the value to set.
     */
    public void setActionAfter(DateTime actionAfter);

    /**
     * Gets the actionDeclined attribute value.
     * 
     * @return the actionDeclined attribute value.
     */
    public boolean isActionDeclined();

    /**
     * Sets the actionDeclined attribute value.
     * 
     * @param actionDeclined the value to set.
     */
    public void setActionDeclined(boolean actionDeclined);

    /**
     * Gets the ChangeNotifyResponse element's NewSubject children. This returned list is mutable, writable, and
     * ordered.
     * 
     * @return the set of NewSubject values.
     */
    public List<NewSubject> getNewSubjects();

    /**
     * Gets the ChangeNotifyResponse element's ModifySubject children. This returned list is mutable, writable, and
     * ordered.
     * 
     * @return the set of ModifySubject values.
     */
    public List<ModifySubject> getModifySubjects();

    /**
     * Gets the ChangeNotifyResponse element's RetireSubject children. This returned list is mutable, writable, and
     * ordered.
     * 
     * @return the set of RetireSubject values.
     */
    public List<RetireSubject> getRetireSubjects();

}
