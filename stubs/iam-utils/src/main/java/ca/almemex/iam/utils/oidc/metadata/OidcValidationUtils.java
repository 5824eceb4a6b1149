/*
 * Stand-in for the maker's iam-utils library, which is not available here: a small working
 * replacement written from its callers in this project.
 */
package ca.almemex.iam.utils.oidc.metadata;

import java.net.URI;
import java.util.List;

/**
 * URI rules of OpenID Connect client registration.
 */
public final class OidcValidationUtils {

    private OidcValidationUtils() {
    }

    /**
     * The URI must be absolute, carry no fragment and, unless anyScheme is true, use https.
     */
    public static void validateURI(URI uri, boolean anyScheme, String field, List<String> errors) {
        if (!uri.isAbsolute() || uri.getFragment() != null
                || (!anyScheme && !"https".equalsIgnoreCase(uri.getScheme()))) {
            errors.add(field + " contains invalid URI \"" + uri + "\": it must be absolute"
                    + (anyScheme ? "" : ", use https") + " and have no fragment");
        }
    }
}
