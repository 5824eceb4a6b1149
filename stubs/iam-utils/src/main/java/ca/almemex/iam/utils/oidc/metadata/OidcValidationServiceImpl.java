/*
 * Stand-in for the maker's iam-utils library, which is not available here: a small working
 * replacement written from its callers in this project.
 */
package ca.almemex.iam.utils.oidc.metadata;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * The OpenID Connect registration rules for client metadata, and the presence and time rules for
 * entity statement claims.
 */
public class OidcValidationServiceImpl implements OidcValidationService {

    @Override
    public void validateClientCore(OIDCClientInformation clientInformation, List<String> errors) {
        OIDCClientMetadata metadata = clientInformation.getOIDCMetadata();
        if (metadata.getRedirectionURIs() == null || metadata.getRedirectionURIs().isEmpty()) {
            errors.add("Missing redirect_uris");
        } else {
            boolean nativeApplication = ApplicationType.NATIVE.equals(metadata.getApplicationType());
            for (URI redirectUri : metadata.getRedirectionURIs()) {
                OidcValidationUtils.validateURI(redirectUri, nativeApplication, "redirect_uris", errors);
            }
        }
        if (metadata.getJWKSet() != null && metadata.getJWKSetURI() != null) {
            errors.add("jwks and jwks_uri must not both be given");
        }
        if (metadata.getJWKSetURI() != null) {
            OidcValidationUtils.validateURI(metadata.getJWKSetURI(), false, "jwks_uri", errors);
        }
    }

    @Override
    public void validateClaims(SignedJWT jwt, List<String> errors) throws ParseException {
        JWTClaimsSet claims = jwt.getJWTClaimsSet();
        Date now = new Date();
        if (claims.getIssuer() == null) {
            errors.add("Missing claim iss");
        }
        if (claims.getSubject() == null) {
            errors.add("Missing claim sub");
        }
        if (claims.getIssueTime() == null) {
            errors.add("Missing claim iat");
        } else if (claims.getIssueTime().after(now)) {
            errors.add("Claim iat is in the future");
        }
        if (claims.getExpirationTime() == null) {
            errors.add("Missing claim exp");
        } else if (claims.getExpirationTime().before(now)) {
            errors.add("Claim exp is in the past");
        }
    }
}
