/*
 * Signals that a required metadata element is absent. Its message uses only the element's local
 * part, for example "Missing required element SPSSODescriptor", the same text as
 * SamlValidationUtils.missingElementError.
 */
package ca.almemex.identity.mdv.validate.saml;

import ca.almemex.identity.mdv.validate.MetadataValidationException;

import javax.xml.namespace.QName;

public class MissingElementException extends MetadataValidationException {

	private static final long serialVersionUID = -3632436764172129043L;

	/**
	 * @param elementName the missing element
	 */
	public MissingElementException(QName elementName) {
		super("Missing required element " + elementName.getLocalPart());
	}

	

}
