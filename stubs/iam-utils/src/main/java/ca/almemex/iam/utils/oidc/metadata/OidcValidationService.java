/*
 * Stand-in for the maker's iam-utils library, which is not available here: a small working
 * replacement written from its callers in this project.
 */
package ca.almemex.iam.utils.oidc.metadata;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.text.ParseException;
import java.util.List;

/**
 * Checks OIDC client metadata and entity statement claims; each broken rule adds one error.
 */
public interface OidcValidationService {

    void validateClientCore(OIDCClientInformation clientInformation, List<String> errors);

    void validateClaims(SignedJWT jwt, List<String> errors) throws ParseException;
}
