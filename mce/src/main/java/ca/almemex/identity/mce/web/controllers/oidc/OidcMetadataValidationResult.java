package ca.almemex.identity.mce.web.controllers.oidc;

import java.util.List;

/**
 * Errors of one OIDC metadata validation, shown on the page. The list is held as given, so errors
 * added to it later show up here.
 */
public class OidcMetadataValidationResult {

	private final List<String> errors;

	public OidcMetadataValidationResult(List<String> errors) {
		this(errors, null);
	}

	/**
	 * The second value is not kept; the controller passes null.
	 */
	public OidcMetadataValidationResult(List<String> errors, Object details) {
		this.errors = errors;
	}

	public List<String> getErrors() {
		return errors;
	}
}
