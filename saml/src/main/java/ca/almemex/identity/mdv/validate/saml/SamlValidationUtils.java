package ca.almemex.identity.mdv.validate.saml;

import ca.almemex.identity.mdv.validate.MetadataValidationException;
import ca.almemex.identity.mdv.validate.ValidationResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SSODescriptor;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides useful reusable convenience utility methods for validating
 * SAML entity descriptors
 * 
 *
 */
public class SamlValidationUtils {

	/**
	 * The class holds only static helpers, and the private constructor prevents instances.
	 */
	private SamlValidationUtils() {
		
	}
	
	private static final String ONLY_ONE = "Only one ";
	/**
	 * This field is initialised before LOG, so missingElementError must not use LOG or it would
	 * see null here.
	 */
	private static final String MISSING_SP_ERROR = missingElementError(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
	private static final Logger LOG = LoggerFactory.getLogger(SamlValidationUtils.class);
	
	/**
	 * Validates the SP Role Descriptor but only checks that it is *an*
	 * SP. The check fails if there is no SPSSODescriptor element, and
	 * an error is reported if more than one role descriptor is found.
	 * 
	 * @param md the entity descriptor
	 * @param errors any validation errors found during the check
	 * @throws MetadataValidationException if the metadata is missing an SP role descriptor
	 */
	public static void checkRoleDescriptor(EntityDescriptor md, List<String> errors) throws MetadataValidationException {
		// There are three outcomes. With no roles, or with no SAML 2.0 SP descriptor, the method
		// throws. With an SP plus other roles, it only records an error and continues.
		List<RoleDescriptor> roles = md.getRoleDescriptors();
		if(roles == null || roles.isEmpty()) {
			LOG.error(MISSING_SP_ERROR);
			throw new MissingElementException(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
		} else if (md.getSPSSODescriptor(SAMLConstants.SAML20P_NS) == null) {
			LOG.error(MISSING_SP_ERROR);
			throw new MissingElementException(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
		} else if(roles.size() > 1) {
			SamlValidationUtils.error("Only one role descriptor allowed", errors);
		}
		
	}
	
	/**
	 * Determines the role descriptor type by checking whether it is an
	 * Identity Provider or a Service Provider.
	 * 
	 * @param md the entity descriptor to validate
	 * @param errors error accumulator
	 * @return the element name of the role descriptor found
	 * @throws MetadataValidationException if neither an IDP nor an SP role descriptor is present
	 */
	public static QName checkRoleDescriptorType(EntityDescriptor md, List<String> errors) throws MetadataValidationException {
		// Only descriptors in the SAML 2.0 protocol namespace are counted. A duplicate is recorded
		// as an error, but the role is still returned.
		List<RoleDescriptor> idpDesc = md.getRoleDescriptors(IDPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS);
		if(idpDesc.size() > 1) {
			SamlValidationUtils.error("May not have more than one IDPSSODescriptor", errors);
		}
		if(!idpDesc.isEmpty()) {
			return IDPSSODescriptor.DEFAULT_ELEMENT_NAME;
		}
		List<RoleDescriptor> spDesc = md.getRoleDescriptors(SPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS);
		if(spDesc.size() > 1) {
			SamlValidationUtils.error("May not have more than one SPSSODescriptor", errors);
		}
		if(!spDesc.isEmpty()) {
			return SPSSODescriptor.DEFAULT_ELEMENT_NAME;
		}
		// This is reached only when neither a SAML 2.0 IDP nor a SAML 2.0 SP descriptor exists.
		LOG.error(missingElementError(RoleDescriptor.DEFAULT_ELEMENT_NAME));
		throw new MissingElementException(RoleDescriptor.DEFAULT_ELEMENT_NAME);
	}
	
	/**
	 * Checks the NameIdFormat element for the persistent format.
	 * This only technically validates if a single value is present
	 * 
	 * @param sp the service provider descriptor
	 * @param errors validation errors
	 */
	public static void checkNameIDFormat(SPSSODescriptor sp, List<String> errors) {
		List<NameIDFormat> nameIdFormats = sp.getNameIDFormats();
		// Exactly one persistent format is required. With two formats, "Additional NameIDFormat"
		// is reported even if one of them is persistent, and the format value is not checked.
		if(nameIdFormats == null || nameIdFormats.isEmpty()) {
			SamlValidationUtils.error(missingElementError(NameIDFormat.DEFAULT_ELEMENT_NAME), errors);
		} else if(nameIdFormats.size() != 1) {
			SamlValidationUtils.error("Additional NameIDFormat values not supported", errors);
		} else if(!NameID.PERSISTENT.equals(nameIdFormats.get(0).getFormat())) {
			SamlValidationUtils.error("NameIDFormat must be " + NameID.PERSISTENT, errors);
		}
	}
	
	/**
	 * Checks the AuthnRequestsSigned and WantAssertionsSigned attributes
	 * of the SP -- both must be true.
	 * 
	 * @param sp the service provider descriptor
	 * @param errors validation errors
	 */
	public static void checkStrictSign(SPSSODescriptor sp, List<String> errors) {
		// Verify AuthnRequestsSigned is true
		if(!Boolean.TRUE.equals(sp.isAuthnRequestsSigned())) {
			SamlValidationUtils.error("SPSSODescriptor AuthnRequestsSigned attribute must be true", errors);
		}
		// Boolean.TRUE.equals makes an absent (null) attribute fail the same way as false, in both
		// checks.
		if(!Boolean.TRUE.equals(sp.getWantAssertionsSigned())) {
			SamlValidationUtils.error("SPSSODescriptor WantAssertionsSigned attribute must be true", errors);
		}
	}
	
	/**
	 * Validates whether an EntityDescriptor's ValidUntil attribute is after
	 * the current time. The validation fails if the date and time on the
	 * EDs valid until is not present or is before the current time.
	 * 
	 * @param md the entity descriptor
	 * @param errors validation errors
	 */
	public static void checkValidUntil(EntityDescriptor md, List<String> errors) {
		DateTime validUntil = md.getValidUntil();
		// A missing ValidUntil is an error; it is not treated as an unlimited validity period.
		if(validUntil == null) {
			SamlValidationUtils.error("EntityDescriptor is missing the ValidUntil attribute", errors);
		} else if(validUntil.isBeforeNow()) {
			SamlValidationUtils.error("ValidUntil attribute of the EntityDescriptor is in the past", errors);
		}
	}
	
	/**
	 * Checks the Binding attribute of the SP's endpoint
	 * 
	 * @param sp the service provider descriptor
	 * @param endpointQName the endpoint descriptor
	 * @param binding the binding type to check for
	 * @param errors validation errors
	 */
	public static void checkEndpointBinding(SPSSODescriptor sp, QName endpointQName,
			String binding, List<String> errors) {
		// This two-argument form always treats the endpoint as required.
		SamlValidationUtils.checkEndpointBinding(sp, endpointQName, binding, true, errors);
	}
	
	/**
	 * Checks the Binding attribute of the SP's endpoint
	 * 
	 * @param sp the service provider descriptor
	 * @param endpointQName the endpoint descriptor
	 * @param binding the binding type to check for
	 * @param required whether or not the element is required
	 * @param errors validation errors
	 */
	public static void checkEndpointBinding(SPSSODescriptor sp, QName endpointQName,
			String binding, boolean required, List<String> errors) {
		List<Endpoint> endpointList = sp.getEndpoints(endpointQName);
		if(endpointList == null || endpointList.isEmpty()) {
			if(required) {
				errors.add(SamlValidationUtils.missingElementError(endpointQName));
			}
		} else {
			// With several endpoints, only the first endpoint's binding is compared. The others
			// only trigger the "Only one" error.
			if(endpointList.size() > 1) {
				errors.add(ONLY_ONE + endpointQName.getLocalPart() + " is allowed");
			}
			if(!binding.equals(endpointList.get(0).getBinding())) {
				errors.add(endpointQName.getLocalPart() + " Binding attribute must be " + binding);
			}
		}
	}
	

	/**
	 * Checks that a certain number of endpoints with different bindings that
	 * are present on the metadata are acceptable compared to a white list. The
	 * minimumCount variable requires that at least N endpoints with bindings
	 * from white list are present. If recommendedList and/or requiredList are
	 * non-null, then error or warning messages will be appended to the result
	 * stating that the endpoints detected on the metadata fall short of the
	 * recommendations.
	 * 
	 * @param md the SSO descriptor
	 * @param endpointQName the endpoint to check
	 * @param requiredList bindings that are required
	 * @param recommendedList bindings that are recommended
	 * @param whiteList the whole of the acceptable bindings (ie union of required and recommended)
	 * @param minimumCount the number of acceptable bindings necessary
	 * @param builder the result builder
	 */
	public static void checkMultipleEndpointsWithBindingsUseWhiteList(SSODescriptor md,
			QName endpointQName, List<String> requiredList,
			List<String> recommendedList, List<String> whiteList,
			int minimumCount, ValidationResult.Builder builder) {
		// This set holds the distinct accepted bindings, so a repeated binding is not counted
		// twice toward minimumCount.
		Set<String> bindings = new HashSet<>();
		
		// This set is the union of all three lists. A null list is treated as empty.
		Set<String> whiteSet = new HashSet<>();
		Set<String> recommended = new HashSet<>();
		Set<String> required = new HashSet<>();
		if(whiteList != null)
			whiteSet.addAll(whiteList);
		if(recommendedList != null) {
			whiteSet.addAll(recommendedList);
			recommended.addAll(recommendedList);
		}
		if(requiredList != null){
			whiteSet.addAll(requiredList);
			required.addAll(requiredList);
		}
		int acceptableCount = 0;
		List<Endpoint> endpointList = md.getEndpoints(endpointQName);
		// When there are no endpoints and minimumCount > 0, a single missing-element error is
		// added and the method returns early, without per-binding messages. When minimumCount is
		// 0, every required binding is reported below.
		if(endpointList == null || endpointList.isEmpty()) {
			if(minimumCount > 0) {
				error(missingElementError(endpointQName), builder);
				return;
			}
		} else {
			
			for(Endpoint endpoint : endpointList) {
				// Skip if the binding is not acceptable
				if(!whiteSet.contains(endpoint.getBinding())) {
					error("Binding " + endpoint.getBinding() + 
							" is not a valid Binding for " + endpointQName.getLocalPart(), builder);
				} else if(bindings.add(endpoint.getBinding())) {
					acceptableCount++;
					recommended.remove(endpoint.getBinding());
					required.remove(endpoint.getBinding());
				} else {
					error("Only one " + endpointQName.getLocalPart() +
							" endpoint with Binding " + endpoint.getBinding() + " permitted", builder);
				}
			}
		}
		
		// Perform additional checks on the bindings if necessary
		for(String rec : recommended) {
			warning("It is recommended to have a " + endpointQName.getLocalPart() + " with " +
					"Binding " + rec, builder);
		}
		for(String req : required) {
			error("Must include a " + endpointQName.getLocalPart() + " with " +
					"Binding " + req, builder);
		}
		// For example, with minimumCount 2 and one accepted binding, the message says "Missing 1".
		// The order in which the whitelist is listed follows HashSet iteration and is not fixed.
		if(acceptableCount < minimumCount) {
			error(String.format("Must include at least %d acceptable %s bindings:" +
					" Missing %d from %s",minimumCount,endpointQName.getLocalPart(),
					(minimumCount - acceptableCount),String.join(", ", whiteSet)), builder);
		}
	}
	
	
	/**
	 * Checks a X509Cert under a role descriptor
	 *
	 * @param keyInfo the KeyInfo element
	 * @param errors validation errors
	 */
	public static void checkX509Cert(KeyInfo keyInfo, List<String> errors) {
		// The required shape is one KeyInfo containing exactly one X509Data, which contains
		// exactly one X509Certificate. Only the first problem level found is reported.
		if(keyInfo == null) {
			error(missingElementError(KeyInfo.DEFAULT_ELEMENT_NAME), errors);
		} else {
			List<X509Data> x509Datas = keyInfo.getX509Datas();
			if(x509Datas == null || x509Datas.isEmpty()) {
				error(missingElementError(X509Data.DEFAULT_ELEMENT_NAME), errors);
			} else if(x509Datas.size() > 1) {
				error("Only one X509Data allowed per KeyInfo", errors);
			} else {
				List<X509Certificate> certs = x509Datas.get(0).getX509Certificates();
				if(certs == null || certs.isEmpty()) {
					error(missingElementError(
							X509Certificate.DEFAULT_ELEMENT_NAME), errors);
				} else if(certs.size() > 1) {
					error("Only one X509Certificate allowed per X509Data", errors);
				}
			}
		}
	}
	
	/**
	 * Returns an appropriate missing element error message
	 * 
	 * @param elementName to report on
	 * @return a message about the missing element
	 */
	public static String missingElementError(QName elementName) {
		return "Missing required element " + elementName.getLocalPart();
	}
	
	
	/**
	 * This overload appends to a plain list. The builder overload below is used where the caller
	 * passes a result builder. Both log every entry.
	 */
	private static void error(String error, List<String> errors) {
		LOG.error("Validation error: {}", error);
		errors.add(error);
	}
	
	private static void error(String error, ValidationResult.Builder r) {
		LOG.error("Validation error: {}", error);
		r.addError(error);
	}
	
	private static void warning(String warning, ValidationResult.Builder r) {
		LOG.warn("Validation warning: {}", warning);
		r.addWarning(warning);
	}
	
}
