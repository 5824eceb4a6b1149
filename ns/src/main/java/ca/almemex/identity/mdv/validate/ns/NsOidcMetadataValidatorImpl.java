/*
 * Checks an OpenID Connect relying party's registration against NS-specific rules, on top of the
 * checks done by the inherited OIDC validator. Two CA certificate sets, one per client
 * environment, are loaded from directories once after construction; getCacerts picks one by
 * environment and validateSignature uses it to verify a signed JWT. oidcRpValidation runs the core
 * client checks, records the client ID and sector identifier on the result, then checks the
 * default ACR values and the edit-profile return URL, collecting every error into one list before
 * handing it to the builder.
 */
package ca.almemex.identity.mdv.validate.ns;

import ca.almemex.iam.utils.oidc.metadata.OidcValidationUtils;
import ca.almemex.identity.mdv.validate.CertificateInfo;
import ca.almemex.identity.mdv.validate.ClientEnvironment;
import ca.almemex.identity.mdv.validate.MetadataValidationException;
import ca.almemex.identity.mdv.validate.OidcValidationResult;
import ca.almemex.identity.mdv.validate.certs.CertValidationUtils;
import ca.almemex.identity.mdv.validate.oidc.AbstractOidcMetadataValidator;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Service;

@Service
@PropertySource(value = "classpath:ns-validator.properties", ignoreResourceNotFound = true)
public class NsOidcMetadataValidatorImpl extends AbstractOidcMetadataValidator {

    private static final Logger LOG = LoggerFactory.getLogger(NsOidcMetadataValidatorImpl.class);

    /*
    Levels of assurance accepted in the default ACR values.
     */
    private static final List<String> ALLOWED_LOAS = Arrays.asList(
      "urn:gc-ca:cyber-auth:assurance:loa2",
            "urn:gc-ca:cyber-auth:assurance:loa3"
    );

    /**
     * Passed unchanged to the signature validator in validateSignature; it is read from the same
     * RP certificate-use property key as the SAML validator.
     */
    @Value("${ns.certs.verifyUse.rp}")
    private boolean verifyUse;

    @Value("${ns.clientProject}")
    private String clientProject;

    public String getClientProject() {
        return clientProject;
    }

    /**
     * Directory read in init to fill teCerts; peCertsLocation below does the same for peCerts.
     */
    @Value("${ns.cacerts.te}")
    private String teCertsLocation;

    @Value("${ns.cacerts.pe}")
    private String peCertsLocation;

    /**
     * Replaced in init; the empty initial set is what getCacerts returns for TE until init has
     * run.
     */
    private Set<X509Certificate> teCerts = new HashSet<>();

    private Set<X509Certificate> peCerts = new HashSet<>();

    /**
     * Must run before any signature check; a failure to read either directory is thrown out of
     * this method, so the bean is not created.
     */
    @PostConstruct
    protected void init() throws CertificateException, IOException {

        teCerts = CertValidationUtils.loadCertificatesFromDirectory(new File(teCertsLocation));
        peCerts = CertValidationUtils.loadCertificatesFromDirectory(new File(peCertsLocation));
    }

    @Override
    protected void oidcRpValidation(OidcValidationResult.OidcBuilder resultBuilder, OIDCClientInformation ci, ClientEnvironment environment, String filename) throws MetadataValidationException {

        // Errors accumulate here and reach the builder only at the end of the method.
        List<String> errors = new ArrayList<>();

        validationService.validateClientCore(ci, errors);

        // The entity ID is set only when the client has an ID; otherwise the builder is left
        // untouched.
        if (ci.getID() != null) {
            resultBuilder.setEntityId(ci.getID().getValue());
        }

        // The cast requires the metadata to be OIDCClientMetadata; any other type throws
        // ClassCastException.
        OIDCClientMetadata rp = (OIDCClientMetadata) ci.getMetadata();

        logger().info("Validating NS-specific requirements");

        if (rp.getSectorIDURI() != null) {
            resultBuilder.setSectorIdentifierUri(rp.getSectorIDURI().toString());
        }

        // Each default ACR outside ALLOWED_LOAS adds its own error; for example, two unsupported
        // values give two errors. A null or empty list adds none.
        if (rp.getDefaultACRs() != null && !rp.getDefaultACRs().isEmpty()) {
            for (ACR acr : rp.getDefaultACRs()) {
                if (!ALLOWED_LOAS.contains(acr.getValue())) {
                    error("ACR " + acr.getValue() + " is not supported, must be one of " + String.join(", ", ALLOWED_LOAS), errors);
                }
            }
        }

        checkApplicationType(errors, rp);

        resultBuilder.addErrors(errors);
    }

    /**
     * Verifies the JWT against the CA set chosen for the environment, so a TE client is never
     * checked against PE certificates.
     */
    @Override
    protected CertificateInfo validateSignature(SignedJWT jwt, ClientEnvironment env) throws MetadataValidationException {

        return signatureValidator.validateSignature(jwt, getCacerts(env), verifyUse);
    }


    @Override
    protected Logger logger() {
        return LOG;
    }

    /**
     * TE maps to teCerts and PE to peCerts; any other value, including null, gets an empty set.
     */
    @Override
    protected Set<X509Certificate> getCacerts(ClientEnvironment env) {
        if (ClientEnvironment.TE.equals(env)) {
            return teCerts;
        } else if (ClientEnvironment.PE.equals(env)) {
            return peCerts;
        }

        return Collections.emptySet();
    }

    /**
     * A native RP's edit_profile_return_url is checked only for URI syntax; a web RP, or one with
     * no application type, also goes through OidcValidationUtils. Other application types are not
     * checked, and a missing attribute adds no error.
     */
    private void checkApplicationType(List<String> errors, OIDCClientMetadata rp) {
        /*
        Requirement 21
        A native RP MUST set the custom metadata attribute edit_profile_return_url if it uses an edit profile form.
         */
        if (ApplicationType.NATIVE.equals(rp.getApplicationType())) {
            if (rp.getCustomField(EDIT_PROFILE_ATTR_NAME) != null) {
                try {
                    // A value such as one containing a space fails URI parsing and adds an error
                    // naming the value.
                    new URI(rp.getCustomField(EDIT_PROFILE_ATTR_NAME).toString());
                } catch (URISyntaxException e) {
                    error("edit_profile_return_url contains invalid URI \"" + rp.getCustomField(EDIT_PROFILE_ATTR_NAME).toString()+"\"", errors);
                }
            }
        } else if (rp.getApplicationType()==null || ApplicationType.WEB.equals(rp.getApplicationType())) {
            /*
        Requirement 22
        A web RP MAY use the custom metadata attribute edit_profile_return_url that points to webpage after
        the profile editing is finished.

            Requirement 27
        An RP MUST use the HTTPS only scheme for the URl in its metadata.
             */
            if (rp.getCustomField(EDIT_PROFILE_ATTR_NAME) != null) {
                try {
                    URI editReturn = new URI(rp.getCustomField(EDIT_PROFILE_ATTR_NAME).toString());

                    // Further checks on the parsed URI are done by OidcValidationUtils, which
                    // appends any errors to the same list.
                    OidcValidationUtils.validateURI(editReturn, false, EDIT_PROFILE_ATTR_NAME, errors);
                } catch (URISyntaxException e) {
                    error("edit_profile_return_url contains invalid URL \"" + rp.getCustomField(EDIT_PROFILE_ATTR_NAME).toString() + "\"", errors);
                }
            }
        }
    }


}
