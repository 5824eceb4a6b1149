package org.opensaml.common.xml;

/**
 * Constants defined by SAML 2.0 Change Notification, including the XML namespace name and prefix, the top-level
 * status code and the notification protocol identifiers.
 * 
 */
public class SAMLNotifyConstants {

    /** SAML 2.0 Change Notification XML Namespace for this notification protocol */
    public static final String SAML20N_NS = "urn:oasis:names:tc:SAML:2.0:notify";

    /** SAML 2.0 Change Notification namespace prefix */
    public static final String SAML20N_PREFIX = "samln";

    /** SAML 2.0 Notification Top-Level status code */
    public static final String SAML20N_STATUS_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:status:notify:protocol";

    /** Notification protocol identifier SAML V2.0 back channel */
    public static final String SAML20N_PROTOCOL_BACK_CHANNEL =
            "urn:oasis:names:tc:SAML:2.0:notify:protocol:SAML:BackChannel";

    /** Notification protocol identifier SAML V2.0 front channel */
    public static final String SAML20N_PROTOCOL_FRONT_CHANNEL =
            "urn:oasis:names:tc:SAML:2.0:notify:protocol:SAML:FrontChannel";

    /** Notification protocol identifier WS-Trust and WS-Security */
    public static final String SAML20N_PROTOCOL_STS =
            "urn:oasis:names:tc:SAML:2.0:notify:protocol:STS";

    /** Notification protocol identifier OpenID URI */
    public static final String SAML20N_PROTOCOL_OPENID =
            "urn:oasis:names:tc:SAML:2.0:notify:protocol:OpenID";

    /** Notification protocol identifier SPML v2 URI */
    public static final String SAML20N_PROTOCOL_SPML_V2 =
            "urn:oasis:names:tc:SAML:2.0:notify:protocol:SPMLv2";

    /** Notification protocol identifier LDAP v3 URI */
    public static final String SAML20N_PROTOCOL_LDAP_V3 =
            "urn:oasis:names:tc:SAML:2.0:notify:protocol:LDAPv3";

    /** Notification protocol identifier PortableContact URI */
    public static final String SAML20N_PROTOCOL_PORTABLE_CONTACT =
            "urn:oasis:names:tc:SAML:2.0:notify:protocol:PortableContact";

    /** Notification protocol identifier Other URI */
    public static final String SAML20N_PROTOCOL_OTHER =
            "urn:oasis:names:tc:SAML:2.0:notify:protocol:Other";

    /** Notification protocol identifier None URI */
    public static final String SAML20N_PROTOCOL_NONE =
            "urn:oasis:names:tc:SAML:2.0:notify:protocol:None";

}
