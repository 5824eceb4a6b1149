package ca.almemex.identity.mdv.validate.saml;

import ca.almemex.identity.mdv.validate.MetadataValidationException;
import ca.almemex.identity.mdv.validate.ValidationResult;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.opensaml.saml2.metadata.EncryptionMethod;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.validation.ValidationException;
import org.xml.sax.SAXException;

/**
 * Provides a common set of validation methods for validating SAML
 * metadata documents. This can be used to build client-specific
 * validators by extending the classes provided
 * 
 *
 */
public interface SamlValidationService {

	/**
	 * Parse an input stream to produce an EntityDescriptor
	 * 
	 * @param md the metadata to parse
	 * @return the entity descriptor from the metadata
	 * @throws UnmarshallingException
	 * @throws SAXException
	 * @throws IOException
	 */
	EntityDescriptor parseMetadata(InputStream md) throws UnmarshallingException, SAXException, IOException;

	/**
	 * Finds a signing cert. This method will perform a search to attempt to
	 * find a signing cert. If no signing cert is found, the very first one
	 * will be returned (if present)
	 * 
	 * If no signing cert and no other certs are found, null will be returned.
	 * 
	 * @param ed the entity descriptor to search
	 * @return the cert
	 * @throws CertificateException
	 */
	X509Certificate getSigningCert(EntityDescriptor ed)
			throws CertificateException;
	
	/**
	 * Reads the x509 certificate from the encryption keydescriptors
	 * 
	 * @param ed the entity descriptor
	 * @return the cert
	 * @throws CertificateException
	 */
	X509Certificate getEncryptionCert(EntityDescriptor ed)
			throws CertificateException;
	
	/**
	 * Reads the x509 certificate from the signature keydescriptors
	 * 
	 * @param ed the entity descriptor
	 * @return the cert
	 * @throws CertificateException
	 */
	X509Certificate getSignatureCert(EntityDescriptor ed)
			throws CertificateException;
	
	/**
	 * Validates the certificates of the entity descriptor against the given rules
	 * 
	 * @param ed the entity descriptor
	 * @param r the result builder
	 * @param cacerts the trusted CA certificates
	 * @param rules the certificate validation rules
	 */
	void validateCerts(EntityDescriptor ed, ValidationResult.Builder r, Set<X509Certificate> cacerts, CertValidationRules rules);
	
	/**
	 * Validate the signature of the metadata file
	 *
	 * @param md the entity descriptor
	 * @throws MetadataValidationException
	 * @throws CertificateException
	 * @throws ValidationException
	 */
	void validateSignature(EntityDescriptor md)
			throws MetadataValidationException, CertificateException,
			ValidationException;

	/**
	 * Validate the extensions on the entity descriptor
	 *
	 * @param md the entity descriptor
	 * @param allowedExtensions a list of qnames for allowed extension elements
	 * @param requiredExtensions a list of qnames for required extension elements
	 * @throws MetadataValidationException
	 */
	void validateExtensions(EntityDescriptor md,
			List<QName> allowedExtensions, List<QName> requiredExtensions)
			throws MetadataValidationException;
	
	/**
	 * This method takes the same parameters as validateExtensions: allowed element names, then
	 * required ones. A failure is signalled by MetadataValidationException.
	 */
	void validateSpExtensions(EntityDescriptor md,
			List<QName> allowedExtensions, List<QName> requiredExtensions)
			throws MetadataValidationException;
	
	/**
	 * This method has the same parameter order and failure contract as validateSpExtensions.
	 */
	void validateIdpExtensions(EntityDescriptor md,
			List<QName> allowedExtensions, List<QName> requiredExtensions)
			throws MetadataValidationException;
	
	/**
	 * Performs CaTS 2 level validation on a given entity descriptor
	 * 
	 * @param md the entity descriptor
	 * @throws MetadataValidationException if a validation error occurs
	 */
	void validateCats2(EntityDescriptor md) throws MetadataValidationException;
	
	/**
	 * Validation foreign certificates derived from signature and encryption key descriptors against
	 * a certificate previously found on the metadata (ie still signing)
	 * 
	 * @param md the entity descriptor
	 * @param r the result builder
	 * @param rules the certificate validation rules
	 */
	void validateForeignCerts(EntityDescriptor md, ValidationResult.Builder r, CertValidationRules rules);
	
	/**
	 * Validates the encryption methods listed by a key descriptor and adds an error for each
	 * disallowed algorithm.
	 * 
	 * @param errors the list the errors are added to
	 * @param methods the encryption methods
	 */
	void checkEncryptionAlgorithmMethod(List<String> errors, List<EncryptionMethod> methods);

		
}
