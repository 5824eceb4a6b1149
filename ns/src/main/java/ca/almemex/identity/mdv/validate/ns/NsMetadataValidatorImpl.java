package ca.almemex.identity.mdv.validate.ns;

import ca.almemex.identity.mdv.validate.ClientEnvironment;
import ca.almemex.identity.mdv.validate.MetadataValidationException;
import ca.almemex.identity.mdv.validate.ValidationResult;
import ca.almemex.identity.mdv.validate.certs.CertValidationUtils;
import ca.almemex.identity.mdv.validate.saml.AbstractSamlMetadataValidator;
import ca.almemex.identity.mdv.validate.saml.CertValidationRules;
import ca.almemex.identity.mdv.validate.saml.SamlValidationService;
import ca.almemex.identity.mdv.validate.saml.SamlValidationServiceImpl;
import ca.almemex.identity.mdv.validate.saml.SamlValidationUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.namespace.QName;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.common.Extensions;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.ChangeNotifyService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.ManageNameIDService;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.credential.UsageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;

/**
 * Implements the Canadian Profile for Security Assertion Markup Language (SAML) 2.0 metadata (CP).
 *
 */
@Service
@PropertySource(value = "classpath:ns-validator.properties", ignoreResourceNotFound = true)
public class NsMetadataValidatorImpl extends AbstractSamlMetadataValidator {

    private static final Logger LOG = LoggerFactory.getLogger(NsMetadataValidatorImpl.class);

    private static final String EDIT_PROFILE_ATTR_NAME = "editProfileReturnUrl";


    @Value("${ns.clientProject}")
    private String clientProject;

    public String getClientProject() {
        return clientProject;
    }

    @Value("${ns.cacerts.te}")
    private String teCertsLocation;

    @Value("${ns.cacerts.pe}")
    private String peCertsLocation;

    @Value("${ns.certs.verifyDifferent}")
    private boolean verifyDifferentCerts;

    @Value("${ns.certs.verifySeparate}")
    private boolean verifySeparateCerts;

    @Value("${ns.certs.verifyUse.rp}")
    private boolean verifyRpCertUse;

    @Value("${ns.certs.verifyUse.idp}")
    private boolean verifyIdpCertUse;

    @Autowired
    private SamlValidationService samlValidationService;

    private Set<X509Certificate> teCerts = new HashSet<>();

    private Set<X509Certificate> peCerts = new HashSet<>();

    private CertValidationRules rpCertRules;

    private CertValidationRules idpCertRules;

    @PostConstruct
    protected void init() throws CertificateException, IOException {
        // Both rule sets share the different-certs and separate-certs flags; only the use-check
        // flag differs between the RP and IdP roles.
        this.rpCertRules = new CertValidationRules(verifyDifferentCerts, verifySeparateCerts, verifyRpCertUse);
        this.idpCertRules = new CertValidationRules(verifyDifferentCerts, verifySeparateCerts, verifyIdpCertUse);

        // The CA sets are loaded once, at bean start-up. Because init declares
        // CertificateException and IOException, a load failure here stops the bean from being
        // created.
        teCerts = CertValidationUtils.loadCertificatesFromDirectory(new File(teCertsLocation));
        peCerts = CertValidationUtils.loadCertificatesFromDirectory(new File(peCertsLocation));
    }

    @Override
    protected ValidationResult validateRp(ValidationResult.Builder resultBuilder, EntityDescriptor md, ClientEnvironment environment, String filename) {
        Set<X509Certificate> cacerts;

        /*
        Requirement 219
        Organizations MUST validate certificates from the Trust and Pilot Environment against
        a different separate set of CA certs such as the ones used by the Government of Canada
        to avoid accepting test and production certificates accidentally.
         */
        if (ClientEnvironment.TE.equals(environment)) {

            // Only TE selects the TE CA set. Any other value, including null, falls through to the
            // PE set.
            cacerts = teCerts;
        } else {
            cacerts = peCerts;
        }

        LOG.debug("Performing certificate validation");
        samlValidationService.validateCerts(md, resultBuilder, cacerts, rpCertRules);

        LOG.debug("Validating extensions");
        try {
            samlValidationService.validateExtensions(md, Arrays.asList(SamlValidationServiceImpl.UI_INFO_EXTENSION), null);
        } catch (MetadataValidationException e) {
            // The exception is turned into result errors so that the remaining checks still run
            // and all problems are reported together.
            resultBuilder.addErrors(e.getErrors());
        }

        // NS-specific SP requirements

        /*
        Requirement 26
        Extensions element MUST appear in a SAML V2.0 metadata document describing an SP.
        Requirement 224
        An SP MUST include the extension element ChangeNotifyService in its metadata.
         */
        try {
            List<QName> extList = Collections.singletonList(ChangeNotifyService.DEFAULT_ELEMENT_NAME);
            samlValidationService.validateSpExtensions(md, extList, extList);
        } catch (MetadataValidationException e) {
            // The same pattern applies here: a failed extension check becomes errors rather than
            // stopping validation.
            resultBuilder.addErrors(e.getErrors());
        }

        // The NS-specific checks run after the generic certificate and extension checks, and all
        // of them feed the same builder.
        validateNsMetadata(md, resultBuilder);

        return resultBuilder.build();
    }

    private void validateNsMetadata(EntityDescriptor metadata, ValidationResult.Builder resultBuilder) {
        List<String> errors = new ArrayList<>();

        List<String> warnings = new ArrayList<>();

        SPSSODescriptor sp = metadata.getSPSSODescriptor(SAMLConstants.SAML20P_NS);

        try {

            /*
             * Requirement 3.1, all roles must have the validUntil attribute
             *
             * That means each descriptor must have it.
             */
            if (metadata.getRoleDescriptors().size() > 1) {
                // Any second role descriptor is rejected, whatever its type.
                error("Only one role descriptor allowed", errors);
            }

            LOG.debug("Validating ValidUntil");

            SamlValidationUtils.checkValidUntil(metadata, errors);

            LOG.debug("Validating SPSSODescriptor attributes");

            /* Requirement 3.3
              An SP MUST include an WantAssertionsSigned attribute in its
               SPSSODescriptor element.

                Requirement 139.1
                An SP’s SPSSODescriptor element MUST have the
                WantAssertionsSigned attribute with a value of true.
             */

            SamlValidationUtils.checkStrictSign(sp, errors);

            /*
            Requirement 3.8
            An SP MUST represent its certificates in a KeyDescriptor element.
            Requirement 151
            An SP MUST have no more than one encryption certificate.
             */

            LOG.debug("Validating KeyDescriptors");

            List<KeyDescriptor> keyDescs = sp.getKeyDescriptors();

            // Up to two KeyDescriptors are accepted, one for signing and one for encryption; a
            // third is rejected. A null list skips this count check.
            if (keyDescs != null && keyDescs.size() > 2) {
                error("Only two " + KeyDescriptor.DEFAULT_ELEMENT_NAME + " elements allowed.", errors);
            }

            // Only the first KeyDescriptor marked for encryption has its encryption methods
            // checked.
            Optional<KeyDescriptor> encKey = keyDescs == null ? Optional.of(null) : keyDescs.stream().filter(k -> k.getUse().equals(UsageType.ENCRYPTION)).findFirst();

            if (encKey.isPresent()) {
                samlValidationService.checkEncryptionAlgorithmMethod(errors, encKey.get().getEncryptionMethods());
            }

            LOG.debug("Validating NameIDFormat");

            /*
            Requirement 3.5
            An SP MUST include at least one md:NameIDFormat element within the md:SPSSODescriptor element.
             */
            SamlValidationUtils.checkNameIDFormat(sp, errors);

            // The SingleLogoutService check below reports straight into resultBuilder, not into
            // the local errors list.
            LOG.debug("Validating endpoints");

            /*
            Requirement 3.6
            An SP MUST provide an AssertionConsumerService element with the HTTP-POST binding.
             */
            SamlValidationUtils.checkEndpointBinding(sp, AssertionConsumerService.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML2_POST_BINDING_URI, errors);

            /*
            Requirement 234
            An SP MUST have a md:ManageNameIDService that use the SOAP binding. Other bindings are optional.
             */

            // mandatory

            SamlValidationUtils.checkEndpointBinding(sp, ManageNameIDService.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML2_SOAP11_BINDING_URI, errors);

            /*
            Requirement 230
            A multiple number of SingleLogoutService endpoints with different bindings could be provided,
            bindings Redirect and SOAP are recommended.
             */
            // mandatory

            SamlValidationUtils.checkMultipleEndpointsWithBindingsUseWhiteList(
                    sp, SingleLogoutService.DEFAULT_ELEMENT_NAME, Collections.emptyList(),
                    Arrays.asList(
                            SAMLConstants.SAML2_SOAP11_BINDING_URI
                    ), Arrays.asList(
                            SAMLConstants.SAML2_REDIRECT_BINDING_URI
                    ),
                    1, resultBuilder
            );

        /*
        Requirement 194
        An RP MUST include either a ChangeNotifyService or a CleanupService in either the IDPSSODescriptor or SPSSODescriptor, depending on the role of the RP.
         */
        Extensions extensions = sp.getExtensions();

        // A null Extensions element adds no error in validateExtensions.
        validateExtensions(errors, extensions);


        } finally {

            // The finally block hands over everything collected so far, even if a later check
            // throws; the exception itself still propagates.
            resultBuilder.addErrors(errors);
            resultBuilder.addWarnings(warnings);
        }
    }

    private void validateExtensions(List<String> errors, Extensions extensions) {
        if (extensions != null) {
            List<XMLObject> changeNotify = extensions.getUnknownXMLObjects(ChangeNotifyService.DEFAULT_ELEMENT_NAME);

            // Two or more ChangeNotifyService elements give one error, and the attribute is then
            // not checked at all. Zero elements add nothing here.
            if (changeNotify != null && changeNotify.size()>1) {
                error("Only one ChangeNotifyService allowed.", errors);
            } else if (changeNotify != null && !changeNotify.isEmpty()){
                LOG.debug("Validating edit profile return URL");

                // The element is only reachable as an unknown XMLObject, so the attribute is read
                // from its DOM.
                Element cnService = changeNotify.get(0).getDOM();

                if (!cnService.hasAttribute(EDIT_PROFILE_ATTR_NAME)) {
                    error("ChangeNotifyService is missing attribute " + EDIT_PROFILE_ATTR_NAME, errors);
                } else {
                    String eprUrl = cnService.getAttribute(EDIT_PROFILE_ATTR_NAME);

                    try {
                        // The URL constructor only parses the string. A value with no scheme, or
                        // with a scheme that has no protocol handler, fails; reachability is never
                        // tested.
                        new URL(eprUrl);
                    } catch (MalformedURLException e) {
                        error("editProfileReturnUrl attribute of ChangeNotifyService must be a valid URL", errors);
                    }
                }
            }
        }
    }


    @Override
    protected ValidationResult validateIdp(ValidationResult.Builder resultBuilder, EntityDescriptor md, ClientEnvironment environment, String filename) {

        LOG.debug("Performing certificate validation");

        // IdP certificates are checked with idpCertRules and no CA set, unlike the RP path.
        samlValidationService.validateForeignCerts(md, resultBuilder, idpCertRules);
        IDPSSODescriptor idp = md.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);

        /*
        Requirement 3.8
        An IdP MUST represent its certificates in a KeyDescriptor element.

        And
        Requirement 118
        An IdP MUST supply only one encryption and one signing certificate.

         */
        List<KeyDescriptor> keyDescs = idp.getKeyDescriptors();

        // This is the same two-KeyDescriptor limit as for an SP, but no encryption method check
        // follows for an IdP.
        if (keyDescs != null && keyDescs.size() > 2) {
            error("Only two " + KeyDescriptor.DEFAULT_ELEMENT_NAME + " elements allowed.", resultBuilder);
        }

        LOG.debug("Validating EntityID");

        /*
        Requirement 3
        A SAML artifact MUST contain an entityID attribute and its value MUST be a URI
        */

        if (md.getEntityID() == null || md.getEntityID().isEmpty()) {
            // A null and an empty entityID both produce this error.
            error("EntityDescriptor must have an entityID attribute with a valid URI", resultBuilder);
        } else {
            try {
                // java.net.URI also accepts relative references, so "abc" passes. "a b" fails
                // because of the space.
                new URI(md.getEntityID());
            } catch (URISyntaxException e) {
                error("EntityDescriptor must have an entityID attribute with a valid URI: \"" + md.getEntityID() + "\" is not a valid URI", resultBuilder);
            }
        }

        LOG.debug("Validating Entity Descriptor ID");

        /*
        Requirement 4
        An artifact MUST contain the ID attribute with a unique identifier for the RP
         */
        if (md.getID() == null || md.getID().isEmpty()) {
            // Only presence is checked here; uniqueness is not tested.
            error("EntityDescriptor must have an ID attribute", resultBuilder);
        }

        checkSingleSignOnService(resultBuilder, idp);

        /*
            Requirement 10
            An IdP MUST support the persistent format. An IdP MAY also support additional NameID formats

            Requirement 3.7
            An IdP must include at least one NameIDFormat element with the value “persistent”
         */
        LOG.debug("Validating NameIDFormat element(s)");

        boolean hasPersistent = false;

        for (NameIDFormat nameFormat : idp.getNameIDFormats()) {
            // The format must match exactly. Null entries are skipped, and one persistent entry
            // anywhere in the list is enough.
            if (nameFormat != null && NameIDType.PERSISTENT.equals(nameFormat.getFormat())) {
                hasPersistent = true;
            }
        }

        if (!hasPersistent) {
            error("Must have a NameIDFormats element with binding urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", resultBuilder);
        }

        return resultBuilder.build();
    }



    private void checkSingleSignOnService(ValidationResult.Builder resultBuilder, IDPSSODescriptor idp) {
        /*
          Requirement 11
          An IdP SSO endpoint MUST use a HTTP-Redirect binding
         */
        LOG.debug("Validating SingleSignOnService elements");

        List<SingleSignOnService> ssos = idp.getSingleSignOnServices();

        // A null or empty list gives a single error, and the Redirect check is skipped.
        if (ssos == null || ssos.isEmpty()) {
            error("Missing element SingleSignOnService", resultBuilder);
        } else {
            /*
              Requirement 18.1 Only one SSO HTTP Redirect binding allowed
             */
            boolean hasRedirect = false;
            for (SingleSignOnService service : ssos) {
                if (SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(service.getBinding())) {
                    // Each Redirect endpoint after the first adds its own error. For example,
                    // three Redirect endpoints give two errors. Other bindings are ignored.
                    if (hasRedirect) {
                        error("Only one SingleSignOnService endpoint with Binding " + service.getBinding() + " permitted", resultBuilder);
                    }

                    hasRedirect = true;
                }
            }

            if (!hasRedirect) {
                error("Missing SingleSignOnService with binding urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect", resultBuilder);
            }
        }
    }


    /**
     * This supplies the class logger to the base validator.
     */
    @Override
    protected Logger logger() {
        return LOG;
    }
}
