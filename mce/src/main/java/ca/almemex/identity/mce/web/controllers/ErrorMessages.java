/*
 * Holds fixed user-facing error texts as string constants; the private constructor prevents
 * instances, so the class serves only as a holder for these messages.
 */
package ca.almemex.identity.mce.web.controllers;

public class ErrorMessages {
    public static final String SIGNING_PASS_INVALID = "Please enter a valid Signing Key password.";

    public static final String SIGNING_ALIAS_NOT_FOUND = "Could not find the Signing Key for the provided alias.";

    public static final String CONTAINER_KEY_INVALID = "Please enter a valid Container password.";

    public static final String CONTAINER_FILE_INVALID = "Please upload a valid JKS or PKCS12 container.";

    public static final String METADATA_FILE_INVALID = "Please upload a valid metadata file.";

    private ErrorMessages(){}
}
