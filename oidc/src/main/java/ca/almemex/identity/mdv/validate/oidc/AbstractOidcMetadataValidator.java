/*
 * Validates an uploaded OIDC metadata file and records what it finds on an OidcBuilder instead of
 * throwing. validate parses the stream through the parsing service. For signed JWT input it also
 * checks the claims and the signature. It then sends the payload to parseProvider when it holds an
 * "openid_provider" key, and to parseClient otherwise. Those methods parse the payload with the
 * Nimbus OIDC SDK, flag unsigned input and pass the entity to oidcRpValidation or
 * oidcIdpValidation, which throw unless a subclass overrides them. Exceptions at each stage become
 * builder errors, so one result can carry problems from several stages.
 */
package ca.almemex.identity.mdv.validate.oidc;

import ca.almemex.iam.utils.oidc.metadata.OidcValidationService;
import ca.almemex.identity.mdv.validate.AbstractMetadataValidator;
import ca.almemex.identity.mdv.validate.CertificateInfo;
import ca.almemex.identity.mdv.validate.ClientEnvironment;
import ca.almemex.identity.mdv.validate.MetadataValidationException;
import ca.almemex.identity.mdv.validate.OidcValidationResult;
import ca.almemex.identity.mdv.validate.OidcValidationResult.OidcBuilder;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handles OIDC RP and IDP metadata validation.
 *
 * <p>Subclasses will need to overload that last step of RP and IDP validation to fill in a fully qualified
 * validation.</p>
 */
public abstract class AbstractOidcMetadataValidator extends AbstractMetadataValidator<OidcBuilder> {

    protected static final String EDIT_PROFILE_ATTR_NAME = "edit_profile_return_url";

    protected static final String CLIENT_PAYLOAD = "openid_client";

    protected static final String PROVIDER_PAYLOAD = "openid_provider";

    private static final String UNSIGNED_ERROR = "Metadata is unsigned";

    private static final String PARSE_FAIL = "Unable to parse a valid entity from key \"%s\": %s";

    @Autowired
    private OidcMetadataParsingService parsingService;

    @Autowired
    protected OidcValidationService validationService;

    @Autowired
    protected OidcSignatureValidator signatureValidator;

    /**
     * Matches names ending in .txt or .json in any letter case; a null name returns false.
     */
    public boolean fileSupported(String filename) {
        return filename != null && (filename.toLowerCase().endsWith(".txt") || filename.toLowerCase().endsWith(".json"));
    }

    @Override
    protected OidcBuilder startResultBuilder(String client, String environment, String filename, byte[] data,
            String user) {
        return new OidcBuilder(client, environment, filename, data, user);
    }

    @Override
    protected OidcValidationResult validate(OidcBuilder resultBuilder, InputStream metadataStream,
            ClientEnvironment environment, String filename) {

        logger().info("Validating {} Metadata file {}", getClientProject(), filename);

        resultBuilder.setProtocol("OIDC");

        OidcMetadata metadata = null;
        // A parse failure returns at once with only the parser's errors, because every later step
        // needs a metadata object.
        try {
            metadata = parsingService.parseMetadataStream(metadataStream);
        } catch (MetadataValidationException e) {
            logger().error("Unable to parse metadata: {}", e.getMessage());
            resultBuilder.addErrors(e.getErrors());
            return resultBuilder.build();
        }

        // check JWT for signature, if it is present:
        List<String> errors = new ArrayList<>();

        // Claims and signature are checked only for JWT input; plain JSON skips this block and is
        // reported as unsigned later, by the parse methods.
        if (metadata.isJwt()) {
            try {
                // The service appends claim problems to the local list, while a ParseException is
                // reported separately; the list goes onto the builder before the signature check,
                // which runs even if the claims failed.
                validationService.validateClaims(metadata.getSignedJwt(), errors);
            } catch (ParseException e) {
                error("Error validating JWT claims: " + e.getMessage(), resultBuilder);
            }

            resultBuilder.addErrors(errors);

            try {
                // A signature failure is recorded but does not stop processing, so problems in the
                // payload itself still reach the result.
                resultBuilder.setSignatureCertificate(validateSignature(metadata.getSignedJwt(), environment));
            } catch (MetadataValidationException e) {
                resultBuilder.addErrors(e.getErrors());
            }
        }

        logger().info("Parsing Metadata");
        // Only the provider key selects IDP handling; any other payload, including one with
        // neither key, is treated as a client.
        if (metadata.getMetadataObject().containsKey(PROVIDER_PAYLOAD)) {
            parseProvider(metadata, environment, filename, resultBuilder);
        } else {
            parseClient(metadata, environment, filename, resultBuilder);
        }

        return resultBuilder.build();
    }

    private void parseClient(OidcMetadata metadata, ClientEnvironment environment, String filename,
            OidcBuilder resultBuilder) {

        JSONObject object;
        try {
            // A payload wrapped under "openid_client" is unwrapped; otherwise the whole metadata
            // object is taken as the client registration. A non-object value under that key raises
            // ParseException and ends client parsing.
            object = metadata.getMetadataObject().containsKey(CLIENT_PAYLOAD) ?
                    JSONObjectUtils.getJSONObject(metadata.getMetadataObject(), CLIENT_PAYLOAD) :
                    metadata.getMetadataObject();
        } catch (ParseException e) {
            error("Unable to parse a valid client entity from metadata: " + e.getMessage(),
                    resultBuilder);
            return;
        }

        try {
            resultBuilder.setEntityType("RP");
            logger().info("Validating as {}", CLIENT_PAYLOAD);
            OIDCClientInformation rp = OIDCClientInformation.parse(object);

            if (metadata.getSignedJwt() == null) {
                // Unsigned input is only a warning for clients whose registered application type
                // is native; any other client, including one without OIDC metadata, gets an error.
                // Validation continues either way.
                if (rp.getOIDCMetadata() != null && ApplicationType.NATIVE.equals(rp.getOIDCMetadata()
                        .getApplicationType())) {
                    warning(UNSIGNED_ERROR, resultBuilder);
                } else {
                    error(UNSIGNED_ERROR, resultBuilder);
                }
            }

            oidcRpValidation(resultBuilder, rp, environment, filename);
        } catch (com.nimbusds.oauth2.sdk.ParseException e) {
            error("Unable to parse a valid client entity : " + e.getMessage(), resultBuilder);
        } catch (MetadataValidationException e) {
            resultBuilder.addErrors(e.getErrors());
        } catch (IllegalArgumentException e) {
            // Reduces the throwing frame's class to its simple name, e.g. a.b.Foo gives "Foo",
            // which is prefixed to the message.
            String loc = e.getStackTrace()[0].getClassName();
            loc = loc.substring(loc.lastIndexOf('.') + 1);
            error(parseFail(CLIENT_PAYLOAD, loc + ": " + e.getMessage()), resultBuilder);
        } catch (NullPointerException e) {
            error("Unable to parse a valid entity from " + CLIENT_PAYLOAD + ": one or more critical attributes missing",
                    resultBuilder);
        }
    }

    private void parseProvider(OidcMetadata metadata, ClientEnvironment environment, String filename,
            OidcBuilder resultBuilder) {

        try {
            resultBuilder.setEntityType("IDP");
            logger().info("Validating as {}", PROVIDER_PAYLOAD);
            // Here the provider payload must be a JSON object under "openid_provider"; the key is
            // known to be present, so a ParseException means its value is not an object.
            OIDCProviderMetadata idp =
                    OIDCProviderMetadata.parse(JSONObjectUtils.getJSONObject(metadata.getMetadataObject(),
                            PROVIDER_PAYLOAD));

            // Provider metadata has no native-application exemption, so unsigned input is always
            // an error.
            if (metadata.getSignedJwt() == null) {
                error(UNSIGNED_ERROR, resultBuilder);
            }

            oidcIdpValidation(resultBuilder, idp, environment, filename);
        } catch (com.nimbusds.oauth2.sdk.ParseException | ParseException e) {
            error(parseFail(PROVIDER_PAYLOAD, e.getMessage()), resultBuilder);
        } catch (MetadataValidationException e) {
            resultBuilder.addErrors(e.getErrors());
        } catch (IllegalArgumentException e) {
            String loc = e.getStackTrace()[0].getClassName();
            loc = loc.substring(loc.lastIndexOf('.') + 1);
            error(parseFail(PROVIDER_PAYLOAD, loc + ": " + e.getMessage()), resultBuilder);
        } catch (NullPointerException e) {
            error("Unable to parse a valid entity from " + PROVIDER_PAYLOAD + ": one or more critical attributes " +
                    "missing", resultBuilder);
        }
    }

    protected abstract Logger logger();

    protected abstract Set<X509Certificate> getCacerts(ClientEnvironment environment);

    /**
     * The returned certificate is stored on the builder; the errors of a thrown exception are
     * added to the result instead.
     */
    protected abstract CertificateInfo validateSignature(SignedJWT jwt, ClientEnvironment environment)
            throws MetadataValidationException;

    protected void oidcRpValidation(OidcBuilder resultBuilder, OIDCClientInformation rp,
            ClientEnvironment environment, String filename) throws MetadataValidationException {
        throw mdvException("OIDC-RP Validation is not supported by this client at this time");
    }

    protected void oidcIdpValidation(OidcBuilder resultBuilder, OIDCProviderMetadata idp,
            ClientEnvironment environment, String filename) throws MetadataValidationException {
        throw mdvException("OIDC-IDP Validation is not supported by this client at this time");
    }

    /**
     * Logs the message and returns the exception, rather than throwing it, so that callers write
     * throw mdvException(...).
     */
    protected MetadataValidationException mdvException(String error) {
        logger().error(error);
        return new MetadataValidationException(error);
    }

    /**
     * E.g. key "openid_client" with reason "Foo: bad" gives: Unable to parse a valid entity from
     * key "openid_client": Foo: bad.
     */
    private String parseFail(String key, String reason) {
        return String.format(PARSE_FAIL, key, reason);
    }

}
