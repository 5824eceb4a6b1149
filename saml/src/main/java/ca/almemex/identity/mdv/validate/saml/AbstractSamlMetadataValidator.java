package ca.almemex.identity.mdv.validate.saml;

import ca.almemex.identity.mdv.validate.AbstractMetadataValidator;
import ca.almemex.identity.mdv.validate.ClientEnvironment;
import ca.almemex.identity.mdv.validate.MetadataValidationException;
import ca.almemex.identity.mdv.validate.ValidationResult;
import ca.almemex.identity.mdv.validate.ValidationResult.Builder;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.SAXException;

/**
 * Base class for SAML2 Metadata validator services
 * 
 *
 */
public abstract class AbstractSamlMetadataValidator extends AbstractMetadataValidator<Builder> {

	@Autowired
	private SamlValidationService validationService;

	/**
	 * Determines whether the file type is supported. This
	 * particular method will determine whether the filename
	 * ends with .xml or not
	 */
	public boolean fileSupported(String filename) {
		// A null filename is reported as unsupported rather than throwing. The check ignores case,
		// so "MD.XML" is accepted.
		return filename != null && filename.toLowerCase().endsWith(".xml");
	}

	@Override
	protected Builder startResultBuilder(String client, String environment,
			String filename, byte[] md, String user) {
		return new Builder(client, environment, filename, md, user);
	}

	/**
	 * Provide the logger instance used by a particular client
	 * 
	 * @return the client logger instance
	 */
	protected abstract Logger logger();

	/**
	 * Performs validation on a metadata file. This performs the following steps:
	 * 
	 * <ol>
	 * <li>Validate the metadata against the schema so that parsing can occur</li>
	 * <li>Validate the signature on the metadata (key and digest)</li>
	 * <li>Determine the role descriptor type and call the appropriate validation</li>
	 * </ol>
	 * 
	 */
	protected ValidationResult validate(Builder r,
			InputStream md, ClientEnvironment environment, String filename) {
		
		List<String> errors = new ArrayList<String>();
		logger().info("Validating {} Metadata file {}", getClientProject(),
				filename);
		r.setProtocol("SAML");
		EntityDescriptor metadata;
		try {
			// Any parse or schema failure returns at once, because there is no EntityDescriptor to
			// run the later checks on.
			metadata = this.validationService.parseMetadata(md);
		} catch (UnmarshallingException e) {
			return exceptionResult(
					"Unable to parse metadata.",
					r);
		} catch (SAXException e) {
			return exceptionResult(
					"Error validating against SAML schema: " + e.getMessage(),
					r);
		} catch (IOException e) {
			logger().debug("Exception occurred during schema validation", e);
			return exceptionResult(
					"Unable to validate metadata against schema.", r);
		}

		logger().debug("Performing signature validation");
		// Signature problems are recorded but do not stop validation, so role descriptor checks
		// still run and their errors appear in the same result.
		try {
			this.validationService.validateSignature(metadata);

		} catch (MetadataValidationException e) {
			r.addErrors(e.getErrors());
		} catch (CertificateException e) {
			error("Metadata contains invalid certificate", r);
		} catch (ValidationException e) {
			error("Metadata signature is invalid", r);
		}

		r.setEntityId(metadata.getEntityID());
		logger().debug("Validating role descriptors");
		try {
			// If both IDP and SP descriptors are present, this returns the IDP name, so such an
			// entity is always validated as an IDP.
			QName role = SamlValidationUtils.checkRoleDescriptorType(metadata,
					errors);
			// Duplicate-descriptor errors are copied to the builder before dispatch, so they
			// appear in the result whichever validator runs.
			r.addErrors(errors);
			if (role.equals(IDPSSODescriptor.DEFAULT_ELEMENT_NAME)) {
				logger().debug("Attempting validation of IDP Metadata");
				r.setEntityType("IDP");
				return validateIdp(r, metadata,
						environment, filename);
			} else if (role.equals(SPSSODescriptor.DEFAULT_ELEMENT_NAME)) {
				logger().debug("Attempting validation of RP Metadata");
				r.setEntityType("RP");
				return validateRp(r, metadata,
						environment, filename);
			}

		} catch (MetadataValidationException e) {
			r.addErrors(e.getErrors());
			return r.build();
		}

		return r.build();
	}
	
	/**
	 * Performs client-specific validation on IDP or SP entities
	 * 
	 */
	protected ValidationResult validateIdp(Builder r,
			EntityDescriptor metadata, ClientEnvironment environment,
			String filename) {
		// This is the default for clients without IDP support. The result carries an error rather
		// than passing silently. Subclasses override this to validate.
		logger().error("Validation of IDP Metadata is not supported for this client at this time");
		r.addError("IDP validation support not provided for this client at this time");
		return r.build();
	}
	
	/**
	 * This is the RP counterpart of validateIdp. It reports an error unless a subclass overrides
	 * it.
	 */
	protected ValidationResult validateRp(Builder r,
			EntityDescriptor metadata, ClientEnvironment environment,
			String filename) {
		logger().error("Validation of RP Metadata is not supported for this client at this time");
		r.addError("RP validation support not provided for this client at this time");
		return r.build();
	}

}
