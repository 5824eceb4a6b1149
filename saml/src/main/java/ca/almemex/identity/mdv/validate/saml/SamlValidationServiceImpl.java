/*
 * Parses SAML 2.0 metadata into an OpenSAML EntityDescriptor and checks it in several ways: XML
 * schema validation, signature verification, certificate extraction and chain checks, extension
 * allow-lists, and a fixed set of SP rules in validateCats2. init must run first, because it
 * bootstraps OpenSAML and builds the two shared DocumentBuilders that parseMetadata uses under a
 * lock. The certificate checks report into a ValidationResult.Builder as errors or warnings, and
 * foreign-certificate runs turn most certificate findings into warnings. The extension and profile
 * checks instead collect messages in a list and throw a single MetadataValidationException that
 * holds all of them. Role-descriptor certificates are looked up in the IDP descriptor first and
 * then the SP one, and the first certificate of the first X509Data is taken.
 */
package ca.almemex.identity.mdv.validate.saml;

import static ca.almemex.identity.mdv.validate.saml.SamlValidationUtils.checkEndpointBinding;
import static ca.almemex.identity.mdv.validate.saml.SamlValidationUtils.checkRoleDescriptor;
import static ca.almemex.identity.mdv.validate.saml.SamlValidationUtils.checkStrictSign;
import static ca.almemex.identity.mdv.validate.saml.SamlValidationUtils.missingElementError;
import static org.opensaml.xml.security.SecurityHelper.buildJavaX509Cert;

import ca.almemex.identity.mdv.validate.CertificateInfo;
import ca.almemex.identity.mdv.validate.MetadataValidationException;
import ca.almemex.identity.mdv.validate.ValidationResult.Builder;
import ca.almemex.identity.mdv.validate.certs.CertValidationService;
import ca.almemex.identity.mdv.validate.certs.CertValidationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.opensaml.ChangeNotifyBootstrap;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.common.Extensions;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EncryptionMethod;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.ManageNameIDService;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.EncryptionConstants;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Service
public class SamlValidationServiceImpl implements SamlValidationService {

    /**
     * Fragments for building "Only one X with a Binding of Y allowed" messages, shared by the
     * SingleLogoutService and KeyDescriptor checks.
     */
    private static final String ONLY_ONE = "Only one ";
    private static final String WITH_A_BINDING_OF = " with a Binding of ";
    private static final String ALLOWED = " allowed";

    private static final Logger LOG = LoggerFactory.getLogger(SamlValidationServiceImpl.class);

    /**
     * JAXP property that selects W3C XML Schema as the validation language; it only takes effect
     * together with setValidating(true) in init.
     */
    static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    /**
     * JAXP property that receives the array of schema streams loaded from the classpath in init.
     */
    static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

    /**
     * Non-validating, namespace-aware parser, built in init before validation is switched on; its
     * DOM is the one that gets unmarshalled.
     */
    private DocumentBuilder builder;

    /**
     * Same settings as builder, plus schema validation against every mdv-schema XSD; used only to
     * reject documents, and its parse result is discarded.
     */
    private DocumentBuilder validatingBuilder;

    /**
     * Taken from the OpenSAML Configuration after bootstrap; it is null until init has run.
     */
    private UnmarshallerFactory unmarshallerFactory;

    /**
     * Every .xsd matched across all classpath roots by the classpath* pattern; init copies each
     * one into memory.
     */
    @Value("classpath*:mdv-schema/*.xsd")
    private Resource[] schemas;

    @Autowired
    private CertValidationService certValidationService;

    /**
     * QName of the UIInfo element in the SAML metadata UI namespace, in the form the allowed and
     * required extension lists of validateExtensions expect.
     */
    public static final QName UI_INFO_EXTENSION = new QName("urn:oasis:names:tc:SAML:metadata:ui","UIInfo");

    @PostConstruct
    public void init() throws IOException, ConfigurationException, ParserConfigurationException {
        // init OpenSAML
        LOG.debug("Initializing OpenSAML");
        // Bootstrap must come before getUnmarshallerFactory, because the factory is only populated
        // once OpenSAML has registered its object providers.
        ChangeNotifyBootstrap.bootstrap();
        unmarshallerFactory = Configuration.getUnmarshallerFactory();
        LOG.debug("Done initializing OpenSAML");
        // init XML parser
        LOG.debug("Initializing schema");
        // Each schema is read into memory here, its stream closed, and handed to the parser factory
        // as an Object[]; JAXP accepts an array of InputStreams as the schema source, in the order
        // the classpath resources were found.
        Object[] schemaSources = new Object[schemas.length];
        for (int i = 0; i < schemas.length; i++) {
            try (InputStream schema = schemas[i].getInputStream()) {
                schemaSources[i] = new ByteArrayInputStream(IOUtils.toByteArray(schema));
            }
        }
        // One factory configures both parsers: the settings before the first newDocumentBuilder
        // apply to both, and the validation settings added afterwards apply only to
        // validatingBuilder.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setXIncludeAware(false);
        // Turning off external general and parameter entities, together with secure processing,
        // stops a metadata document from pulling in outside content during either parse.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Schema imports may only be fetched through the file protocol.
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "file");
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        builder = dbf.newDocumentBuilder();
        builder.setEntityResolver(new ClasspathXMLEntityResolver("/mdv-schema/dependencies/"));
        builder.setErrorHandler(new ParsingErrorHandler());
        // same as builder but also validates against schema
        dbf.setValidating(true);
        dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
        dbf.setAttribute(JAXP_SCHEMA_SOURCE, schemaSources);
        validatingBuilder = dbf.newDocumentBuilder();
        validatingBuilder.setEntityResolver(new ClasspathXMLEntityResolver("/mdv-schema/dependencies/"));
        validatingBuilder.setErrorHandler(new ParsingErrorHandler());
        LOG.debug("Done initializing SAML validation service");
    }

    /**
     * Synchronized, because the two builders are shared by all callers and a DocumentBuilder
     * parses one document at a time.
     */
    @Override
    public synchronized EntityDescriptor parseMetadata(InputStream metadata) throws UnmarshallingException, SAXException, IOException {
        // this must be read into a stream so that an initial validating
        // parse can be run over it
        byte[] bytes = IOUtils.toByteArray(metadata);
        // The whole input is buffered so it can be read twice. reset() returns a
        // ByteArrayInputStream to its start because no mark has been set.
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        // Run only for its exceptions: a document that fails the schema stops here, before
        // anything is unmarshalled.
        validatingBuilder.parse(bais);
        bais.reset();
        // now process the document in metadata
        Document mdDoc = builder.parse(bais);
        // The root element picks the unmarshaller. The cast below expects that root to be an
        // EntityDescriptor, so an EntitiesDescriptor root would fail with ClassCastException.
        Element mdRoot = mdDoc.getDocumentElement();
        Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(mdRoot);
        return (EntityDescriptor) unmarshaller.unmarshall(mdRoot);
    }

    @Override
    public X509Certificate getSigningCert(EntityDescriptor metadata) throws CertificateException {
        // Returns null instead of throwing when no role descriptor or matching KeyDescriptor
        // certificate exists.
        return getCertWithUse(metadata, UsageType.SIGNING);
    }

    @Override
    public X509Certificate getEncryptionCert(EntityDescriptor metadata) throws CertificateException {
        return getCertWithUse(metadata, UsageType.ENCRYPTION);
    }

    @Override
    public X509Certificate getSignatureCert(EntityDescriptor metadata) throws CertificateException {
        // Reads the certificate embedded in the metadata's own signature, not one from a
        // KeyDescriptor. Each missing layer (signature, KeyInfo, X509Data, certificate) yields
        // null, and only the first X509Data and its first certificate are read.
        Signature signature = metadata.getSignature();
        if (signature == null) {
            return null;
        }
        KeyInfo keyInfo = signature.getKeyInfo();
        if (keyInfo == null) {
            return null;
        }
        List<X509Data> x509Datas = keyInfo.getX509Datas();
        if (x509Datas == null || x509Datas.isEmpty()) {
            return null;
        }
        List<org.opensaml.xml.signature.X509Certificate> x509Certs = keyInfo.getX509Datas().get(0).getX509Certificates();
        if (x509Certs == null || x509Certs.isEmpty()) {
            return null;
        }
        return buildJavaX509Cert(x509Certs.get(0).getValue());
    }

    /**
     * Wraps getCertificate and maps its "not found" exception to null, so callers test for null. A
     * CertificateException from decoding the certificate value still propagates.
     */
    private X509Certificate getCertWithUse(EntityDescriptor metadata, UsageType use) throws CertificateException {
        try {
            org.opensaml.xml.signature.X509Certificate x509Cert = getCertificate(metadata, use);
            return buildJavaX509Cert(x509Cert.getValue());
        } catch (MetadataValidationException e) {
            return null;
        }
    }

    /**
     * Uses the IDP descriptor under the SAML 2.0 protocol, or the SP one if there is no IDP
     * descriptor. It returns the first certificate found by scanning the KeyDescriptors in order.
     * For example, with two SIGNING descriptors where the first has no X509Data and the second
     * holds a certificate, the second one's certificate is returned.
     */
    private org.opensaml.xml.signature.X509Certificate getCertificate(EntityDescriptor metadata, UsageType use) throws MetadataValidationException {
        String errorMessage = "Unable to find certificate with use " + use.toString();
        RoleDescriptor roleDescriptor = metadata.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (roleDescriptor == null) {
            roleDescriptor = metadata.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
        }
        if (roleDescriptor == null) {
            throw mdvException(errorMessage);
        }
        List<KeyDescriptor> keyDescs = roleDescriptor.getKeyDescriptors();
        if (keyDescs.isEmpty()) {
            throw mdvException(errorMessage);
        }
        for (KeyDescriptor keyDesc : keyDescs) {
            KeyInfo keyInfo = keyDesc.getKeyInfo();
            // A descriptor with no KeyInfo, a different use, or no certificate in its first
            // X509Data is skipped, and the scan moves on to the next descriptor.
            if (use.equals(keyDesc.getUse()) && keyInfo != null) {
                List<X509Data> x509Datas = keyInfo.getX509Datas();
                if (!x509Datas.isEmpty()) {
                    List<org.opensaml.xml.signature.X509Certificate> x509Certs = x509Datas.get(0).getX509Certificates();
                    if (!x509Certs.isEmpty()) {
                        return x509Certs.get(0);
                    }
                }
            }
        }
        throw mdvException(errorMessage);
    }
    
    @Override
    public void validateCerts(EntityDescriptor md, Builder resultBuilder, Set<X509Certificate> cacerts, CertValidationRules certValidationRules) {
        // Trust is checked against the supplied CA certificates, and failures are reported as
        // errors.
        validateCerts(md, resultBuilder, cacerts, certValidationRules, false);
    }
    
    @Override
    public void validateForeignCerts(EntityDescriptor md, Builder resultBuilder, CertValidationRules certValidationRules) {
        // No CA set is passed. Certificates go through validateForeignCert, and most failures are
        // reported as warnings.
        validateCerts(md, resultBuilder, null, certValidationRules, true);
    }

    /**
     * Checks run in a fixed order: signature certificate, signing, encryption, then the
     * same-certificate comparison. When separate certificates are not required, a check on the
     * number of key descriptors follows, which uses the two certificates returned here.
     */
    private void validateCerts(EntityDescriptor md, Builder resultBuilder, Set<X509Certificate> cacerts, CertValidationRules certValidationRules, boolean foreignCerts) {
        validateSignatureCertificate(md, resultBuilder, cacerts, certValidationRules.isVerifyUse(), foreignCerts);
        X509Certificate signingCert = getSigningCertificate(md, resultBuilder, cacerts, certValidationRules, foreignCerts, null);
        X509Certificate encryptionCert = getEncryptionCertificate(md, resultBuilder, cacerts, certValidationRules, foreignCerts, null);
        if (signingCert != null && encryptionCert != null) {
            // Two certificates count as the same when their serial numbers are equal; the
            // isVerifyDifferent rule decides whether this is an error or only a warning.
            if (signingCert.getSerialNumber().equals(encryptionCert.getSerialNumber())) {
                if (certValidationRules.isVerifyDifferent()) {
                    error("Different certificates for signing and encryption are required", resultBuilder);
                } else {
                    warning("Different certificates for signing and encryption are recommended", resultBuilder);
                }
            }
        }
        if (!certValidationRules.isVerifySeparate()) {
            notDifferentVerification(md, resultBuilder, cacerts, certValidationRules.isVerifyUse(), foreignCerts, signingCert, encryptionCert);
        }
    }

    private void notDifferentVerification(EntityDescriptor md, Builder resultBuilder, Set<X509Certificate> cacerts, boolean verifyUse, boolean foreignCerts, X509Certificate signingCert, X509Certificate encryptionCert) {
        // Unlike getCertificate, this prefers the SP descriptor and falls back to the IDP one. An
        // entity with neither descriptor gets a generic error.
        SSODescriptor ssoDescriptor = md.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (ssoDescriptor == null) {
            ssoDescriptor = md.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        }
        if (ssoDescriptor != null) {
            // Zero descriptors is an error. Exactly one must have no use and serve both purposes.
            // Two or more must have yielded both a signing and an encryption certificate.
            switch (ssoDescriptor.getKeyDescriptors().size()) {
                case 0:
                    error("No key found", resultBuilder);
                    break;
                case 1:
                    singleKeyDescriptorChecks(md, resultBuilder, cacerts, verifyUse, foreignCerts, signingCert, encryptionCert);
                    break;
                default:
                    if (signingCert == null) {
                        error("Missing signing key or certificate", resultBuilder);
                    }
                    if (encryptionCert == null) {
                        error("Missing encryption key or certificate", resultBuilder);
                    }
                    break;
            }
        } else {
            error("An error occured while trying to verify certificates", resultBuilder);
        }
    }

    private void singleKeyDescriptorChecks(EntityDescriptor md, Builder resultBuilder, Set<X509Certificate> cacerts, boolean verifyUse, boolean foreignCerts, X509Certificate signingCert, X509Certificate encryptionCert) {
        // Foreign runs turn certificate-validation failures into warnings. A certificate that
        // cannot be decoded is always an error.
        BiConsumer<String, Builder> errorOrWarn = foreignCerts ? this::warning : this::error;
        // single key descriptors must be undefined with no signing cert or encryption cert
        if (signingCert == null && encryptionCert == null) {
            try {
                checkUndefinedCert(md, resultBuilder, cacerts, verifyUse, foreignCerts);
            } catch (MetadataValidationException e)  {
                errorOrWarn.accept("Error validating certificate: " + String.join(", ", e.getErrors()), resultBuilder);
            } catch (CertificateException e) {
                error("Invalid certificate", resultBuilder);
            }
        } else {
            error("If only one key is present 'use' attribute for 'KeyDescriptor' must not be set", resultBuilder);
        }
    }

    private void checkUndefinedCert(EntityDescriptor md, Builder resultBuilder, Set<X509Certificate> cacerts, boolean verifyUse, boolean foreignCerts) throws CertificateException, MetadataValidationException {
        BiConsumer<String, Builder> errorOrWarn = foreignCerts ? this::warning : this::error;
        // Finds the certificate of a KeyDescriptor whose use is UsageType.UNSPECIFIED. Since this
        // single certificate must both sign and encrypt, both key-usage bits are required.
        X509Certificate undefinedCert = getCertWithUse(md, UsageType.UNSPECIFIED);
        if (undefinedCert != null) {
            // getKeyUsage returns null when the certificate has no key usage extension, so the
            // null test covers that case before indexing.
            boolean[] use = undefinedCert.getKeyUsage();
            if (verifyUse && (use == null || !use[CertValidationUtils.CERT_ENC] || !use[CertValidationUtils.CERT_SIGN])) {
                errorOrWarn.accept("Certificate does not contain the key usage extension or does not include the correct bits.", resultBuilder);
            }
            // Added every time a shared certificate is found, whatever the later chain check says.
            warning("Different keys for signing and encryption are recommended", resultBuilder);
            if (foreignCerts) {
                certValidationService.validateForeignCert(undefinedCert);
            } else {
                certValidationService.validateCert(undefinedCert, cacerts);
            }
            // The chain check above throws before this point on failure, so the builder records
            // the certificate only when it passed. The same info is set for both signing and
            // encryption.
            CertificateInfo undefinedInfo = new CertificateInfo(undefinedCert,
                    CertValidationUtils.getAuthorityKeyIdentifier(undefinedCert),
                    CertValidationUtils.getSubjectKeyIdentifier(undefinedCert));
            resultBuilder.setSigningCertificate(undefinedInfo);
            resultBuilder.setEncryptionCertificate(undefinedInfo);
        } else {
            error("Key certificate not found", resultBuilder);
        }
    }

    /**
     * The incoming encryptionCert value is replaced at once by the lookup. Because the assignment
     * happens before the chain check, a certificate that fails validation is still returned to the
     * caller even though the builder does not record it.
     */
    private X509Certificate getEncryptionCertificate(EntityDescriptor md, Builder resultBuilder, Set<X509Certificate> cacerts, CertValidationRules certValidationRules, boolean foreignCerts, X509Certificate encryptionCert) {
        BiConsumer<String, Builder> errorOrWarn = foreignCerts ? this::warning : this::error;
        try {
            encryptionCert = getEncryptionCert(md);
            if (encryptionCert != null) {
                boolean[] use = encryptionCert.getKeyUsage();
                // isVerifyUse requires the key usage extension and its encryption bit. A
                // certificate without the extension fails this check.
                if (certValidationRules.isVerifyUse() && (use == null || !use[CertValidationUtils.CERT_ENC])) {
                    errorOrWarn.accept("Encryption certificate does not contain the key usage extension or use does not include encryption.", resultBuilder);
                }
                if (foreignCerts) {
                    certValidationService.validateForeignCert(encryptionCert);
                } else {
                    certValidationService.validateCert(encryptionCert, cacerts);
                }
                CertificateInfo encryptionInfo = new CertificateInfo(encryptionCert,
                        CertValidationUtils.getAuthorityKeyIdentifier(encryptionCert),
                        CertValidationUtils.getSubjectKeyIdentifier(encryptionCert));
                resultBuilder.setEncryptionCertificate(encryptionInfo);
            } else if (certValidationRules.isVerifySeparate()) {
                error("Missing encryption certificate.", resultBuilder);
            }
        } catch (MetadataValidationException e)  {
            errorOrWarn.accept("Error validating encryption certificate: " + String.join(", ", e.getErrors()), resultBuilder);
        } catch (CertificateException e) {
            error("Invalid encryption certificate", resultBuilder);
        }
        return encryptionCert;
    }

    /**
     * Mirrors getEncryptionCertificate for the SIGNING use. A certificate that fails its chain
     * check is still returned, so the caller's serial comparison and descriptor checks still see
     * it.
     */
    private X509Certificate getSigningCertificate(EntityDescriptor md, Builder resultBuilder, Set<X509Certificate> cacerts, CertValidationRules certValidationRules, boolean foreignCerts, X509Certificate signingCert) {
        BiConsumer<String, Builder> errorOrWarn = foreignCerts ? this::warning : this::error;
        try {
            signingCert = getSigningCert(md);
            if (signingCert != null) {
                boolean[] use = signingCert.getKeyUsage();
                // The signing bit is required only when isVerifyUse is set, and a missing
                // extension counts as a failure.
                if (certValidationRules.isVerifyUse() && (use == null || !use[CertValidationUtils.CERT_SIGN])) {
                    errorOrWarn.accept("Signing certificate does not contain the key usage extension or use does not include signing.", resultBuilder);
                }
                if (foreignCerts) {
                    certValidationService.validateForeignCert(signingCert);
                } else {
                    certValidationService.validateCert(signingCert, cacerts);
                }
                CertificateInfo signingInfo = new CertificateInfo(signingCert,
                        CertValidationUtils.getAuthorityKeyIdentifier(signingCert),
                        CertValidationUtils.getSubjectKeyIdentifier(signingCert));
                resultBuilder.setSigningCertificate(signingInfo);
            } else if (certValidationRules.isVerifySeparate()) {
                error("Missing signing certificate.", resultBuilder);
            }
        } catch (MetadataValidationException e)  {
            errorOrWarn.accept("Error validating signing certificate: " + String.join(", ", e.getErrors()), resultBuilder);
        } catch (CertificateException e) {
            error("Invalid signing certificate", resultBuilder);
        }
        return signingCert;
    }

    /**
     * The signature certificate is required: its absence is always an error, even in foreign runs,
     * unlike the signing and encryption certificates.
     */
    protected void validateSignatureCertificate(EntityDescriptor md, Builder resultBuilder, Set<X509Certificate> cacerts, boolean verifyUse, boolean foreignCerts) {
        BiConsumer<String, Builder> errorOrWarn = foreignCerts ? this::warning : this::error;
        try {
            X509Certificate signatureCert = getSignatureCert(md);
            if (signatureCert != null) {
                boolean[] use = signatureCert.getKeyUsage();
                if (verifyUse && (use == null || !use[CertValidationUtils.CERT_SIGN])) {
                    errorOrWarn.accept("Signature certificate does not contain the key usage extension or use does not include signing.", resultBuilder);
                }
                if (foreignCerts) {
                    certValidationService.validateForeignCert(signatureCert);
                } else {
                    certValidationService.validateCert(signatureCert, cacerts);
                }
                CertificateInfo certInfo = new CertificateInfo(signatureCert,
                        CertValidationUtils.getAuthorityKeyIdentifier(signatureCert),
                        CertValidationUtils.getSubjectKeyIdentifier(signatureCert));
                // Recorded only after the chain check has passed.
                resultBuilder.setSignatureCertificate(certInfo);
            } else {
                error("Missing signature or signature certificate.", resultBuilder);
            }
        } catch (MetadataValidationException e)  {
            errorOrWarn.accept("Error validating signature certificate: " + String.join(", ", e.getErrors()), resultBuilder);

        } catch (CertificateException e) {
            error("Invalid signature certificate", resultBuilder);
        }
    }

    @Override
    public void validateSignature(EntityDescriptor metadata) throws MetadataValidationException, CertificateException, ValidationException {
        // Verifies the XML signature cryptographically with the public key of one certificate.
        // Trust in that certificate is checked separately, in validateSignatureCertificate.
        Signature signature = metadata.getSignature();
        if (signature == null) {
            throw mdvException("Metadata is unsigned");
        }
        org.opensaml.xml.signature.X509Certificate x509Cert;
        KeyInfo keyInfo = signature.getKeyInfo();
        // When KeyInfo is present it must carry an X509Data holding a certificate. When KeyInfo is
        // absent, the signing KeyDescriptor's certificate is used instead, and getCertificate
        // throws if there is none.
        if (keyInfo != null) {
            List<X509Data> x509Datas = keyInfo.getX509Datas();
            if (x509Datas == null || x509Datas.isEmpty()) {
                throw mdvException("Metadata signature does not include X509Data");
            }
            List<org.opensaml.xml.signature.X509Certificate> x509Certs = keyInfo.getX509Datas().get(0).getX509Certificates();
            if (x509Certs == null || x509Certs.isEmpty()) {
                throw mdvException("Metadata signature does not include X509Certificate");
            }
            x509Cert = x509Certs.get(0);
        } else {
            // signing cert is reused if no key info
            x509Cert = getCertificate(metadata, UsageType.SIGNING);
        }
        X509Certificate javaCert = buildJavaX509Cert(x509Cert.getValue());
        // Only the public key is set on the credential. SignatureValidator throws
        // ValidationException when the signature does not verify with that key.
        BasicCredential validatingCredential = new BasicCredential();
        validatingCredential.setPublicKey(javaCert.getPublicKey());
        SignatureValidator validator = new SignatureValidator(validatingCredential);
        validator.validate(signature);
    }

    @Override
    public void validateExtensions(EntityDescriptor metadata, List<QName> allowedExtensions, List<QName> requiredExtensions) throws MetadataValidationException {
        try {
            // Each message from the shared check gets a suffix naming where it came from, so
            // messages from the entity, SP and IDP levels can be told apart.
            validateExtensions(metadata.getExtensions(), allowedExtensions, requiredExtensions);
        } catch (MetadataValidationException e) {
            throw new MetadataValidationException(e.getErrors().stream().map(errMsg -> errMsg + " in EntityDescriptor extensions").collect(Collectors.toList()));
        }
    }

    @Override
    public void validateSpExtensions(EntityDescriptor metadata, List<QName> allowedExtensions, List<QName> requiredExtensions) throws MetadataValidationException {
        // Reads the SP descriptor under the SAML 2.0 protocol and applies the same allow and
        // require rules to its extensions.
        SPSSODescriptor sp = metadata.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
        try {
            validateExtensions(sp.getExtensions(), allowedExtensions, requiredExtensions);
        } catch (MetadataValidationException e) {
            throw new MetadataValidationException(e.getErrors().stream().map(errMsg -> errMsg + " in SP extensions").collect(Collectors.toList()));
        }
    }

    @Override
    public void validateIdpExtensions(EntityDescriptor metadata, List<QName> allowedExtensions, List<QName> requiredExtensions) throws MetadataValidationException {
        // The IDP counterpart of validateSpExtensions, with an " in IDP extensions" suffix on each
        // message.
        IDPSSODescriptor idp = metadata.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        try {
            validateExtensions(idp.getExtensions(), allowedExtensions, requiredExtensions);
        } catch (MetadataValidationException e) {
            throw new MetadataValidationException(e.getErrors().stream().map(errMsg -> errMsg + " in IDP extensions").collect(Collectors.toList()));
        }
    }
    
    /**
     * A null list counts as empty, and a null Extensions element counts as having no children, so
     * required entries are then reported missing.
     */
    private void validateExtensions(Extensions extensions, List<QName> allowedExtensions, List<QName> requiredExtensions) throws MetadataValidationException {
        if (allowedExtensions == null) {
            allowedExtensions = Collections.emptyList();
        }
        if (requiredExtensions == null) {
            requiredExtensions = Collections.emptyList();
        }
        // Required extensions are allowed by definition. Only listing one as required is enough to
        // permit it.
        Set<QName> allowedSet = new HashSet<>(allowedExtensions);
        allowedSet.addAll(requiredExtensions);
        List<String> errors = new ArrayList<>();
        Map<QName, Boolean> foundExtensions = new HashMap<>();
        List<XMLObject> children = extensions != null ? extensions.getOrderedChildren() : Collections.emptyList();
        // Example: allowed [UIInfo], required [X], children UIInfo, UIInfo, Y. This gives "Only
        // one UIInfo is allowed", a disallowed-extension error for Y, and then a missing-element
        // error for X.
        for (XMLObject child : children) {
            if(!allowedSet.contains(child.getElementQName())) {
                error("Metadata contains disallowed extension " + child.getElementQName().getLocalPart(), errors);
            } else {
                if (foundExtensions.containsKey(child.getElementQName())) {
                    error(ONLY_ONE + child.getElementQName().getLocalPart() + " is allowed", errors);
                }
                // Only allowed children are recorded, so a disallowed element never satisfies a
                // requirement.
                foundExtensions.put(child.getElementQName(), true);
            }
        }
        for (QName required : requiredExtensions) {
            // A name that was never seen maps to null, and Boolean.TRUE.equals(null) is false, so
            // missing and absent are treated alike.
            if (!Boolean.TRUE.equals(foundExtensions.get(required))) {
                error(missingElementError(required), errors);
            }
        }
        if (!errors.isEmpty()) {
            throw new MetadataValidationException(errors);
        }
    }

    @Override
    public void validateCats2(EntityDescriptor metadata) throws MetadataValidationException {
        // All the profile rules add to one list. A single exception carrying every problem is
        // thrown at the end, instead of stopping at the first failure.
        List<String> errors = new ArrayList<>();
        checkRoleDescriptor(metadata, errors);
        // The SP descriptor is read after checkRoleDescriptor has recorded its findings. The
        // checks below use this descriptor directly.
        SPSSODescriptor sp = metadata.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
        LOG.debug("Validating SPSSODescriptor attributes");
        checkStrictSign(sp, errors);
        LOG.debug("Validating NameIDFormat");
        SamlValidationUtils.checkNameIDFormat(sp, errors);
        LOG.debug("Validating KeyDescriptors");
        List<KeyDescriptor> keyDescs = sp.getKeyDescriptors();
        // Without any KeyDescriptor, the per-key rules in cats2p0Section2p2 are skipped and only
        // the missing-element error is added.
        if (keyDescs == null || keyDescs.isEmpty()) {
            error(missingElementError(KeyDescriptor.DEFAULT_ELEMENT_NAME), errors);
        } else {

            cats2p0Section2p2(errors, keyDescs);
        }
        LOG.debug("Validating endpoints");
            // The AssertionConsumerService is checked against the HTTP-POST binding and the
            // ManageNameIDService against SOAP 1.1. The ManageNameIDService call also passes an
            // extra false flag to the utility.
            checkEndpointBinding(sp, AssertionConsumerService.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML2_POST_BINDING_URI, errors);
            checkSoapSlo(errors, sp);
            checkEndpointBinding(sp, ManageNameIDService.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML2_SOAP11_BINDING_URI, false, errors);
        if (!errors.isEmpty()) {
            throw new MetadataValidationException(errors);
        }
    }

    private void checkSoapSlo(List<String> errors, SPSSODescriptor sp) {
        // At least one SingleLogoutService is required, and one of them must use the SOAP 1.1
        // binding.
        List<SingleLogoutService> sloList = sp.getSingleLogoutServices();
        if (sloList != null && !sloList.isEmpty()) {
            // checkSlo starts with no SOAP endpoint seen and returns whether one was found while
            // it scans the list.
            Boolean hasSoap = checkSlo(errors, sloList, false);
            if (!hasSoap) {
                error("Missing SingleLogoutService with a Binding of " + SAMLConstants.SAML2_SOAP11_BINDING_URI, errors);
            }
        } else {
            error(missingElementError(SingleLogoutService.DEFAULT_ELEMENT_NAME), errors);
        }
    }

    /**
     * Each binding may appear at most once, and only SOAP 1.1 or HTTP-Redirect are accepted.
     * Example: [SOAP, Redirect, SOAP] gives one "Only one ... SOAP ... allowed" error and returns
     * true. [Redirect, POST] gives a binding error for POST and returns false, which leads to the
     * "Missing ... SOAP" error in checkSoapSlo.
     */
    private Boolean checkSlo(List<String> errors, List<SingleLogoutService> sloList, Boolean hasSoap) {
        Boolean hasRedirect = false;
        for (SingleLogoutService slo : sloList) {
            if (SAMLConstants.SAML2_SOAP11_BINDING_URI.equals(slo.getBinding())) {
                if (!hasSoap) {
                    hasSoap = true;
                } else {
                    error(ONLY_ONE + SingleLogoutService.DEFAULT_ELEMENT_LOCAL_NAME + WITH_A_BINDING_OF + SAMLConstants.SAML2_SOAP11_BINDING_URI + ALLOWED, errors);
                }
            } else  if (SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(slo.getBinding())) {
                if (!hasRedirect) {
                    hasRedirect = true;
                } else {
                    error(ONLY_ONE + SingleLogoutService.DEFAULT_ELEMENT_LOCAL_NAME + WITH_A_BINDING_OF + SAMLConstants.SAML2_REDIRECT_BINDING_URI + ALLOWED, errors);
                }
            } else {
                error(SingleLogoutService.DEFAULT_ELEMENT_LOCAL_NAME + " Binding attribute must be either " + SAMLConstants.SAML2_SOAP11_BINDING_URI + " or " + SAMLConstants.SAML2_REDIRECT_BINDING_URI, errors);
            }
        }
        return hasSoap;
    }

    /**
     * A count above two is reported, but every descriptor is still checked. For example, [signing,
     * encryption, encryption] gives both "Too many key descriptors" and "Only one KeyDescriptor
     * with use ENCRYPTION allowed".
     */
    private void cats2p0Section2p2(List<String> errors, List<KeyDescriptor> keyDescs) {
        if (keyDescs.size() > 2) {
            error("Too many key descriptors: one signing key and one encryption key are required.", errors);
        }
        boolean hasSigning = false;
        boolean hasEncryption = false;
        for (KeyDescriptor keyDesc : keyDescs) {
            KeyInfo keyInfo = keyDesc.getKeyInfo();
            // A descriptor without KeyInfo is reported, but its use still counts toward the
            // signing and encryption totals below.
            if (keyInfo == null) {
                error(missingElementError(KeyInfo.DEFAULT_ELEMENT_NAME), errors);
            } else {
                LOG.debug("Validating key representation");
                // Any non-empty non-X509 key form is rejected. checkX509Cert then applies the X509
                // rules to the same KeyInfo.
                if (!allNullOrEmpty(keyInfo.getEncryptedKeys(), keyInfo.getKeyValues(), keyInfo.getMgmtDatas(),
                        keyInfo.getPGPDatas(), keyInfo.getSPKIDatas())) {
                    error("Key representations other than X509Certificate are not supported", errors);
                }
                SamlValidationUtils.checkX509Cert(keyInfo, errors);
            }
            // A descriptor with no use, or the UNSPECIFIED use, counts as neither signing nor
            // encryption, so it leads to the missing-descriptor errors below.
            if (UsageType.SIGNING.equals(keyDesc.getUse())) {
                if (hasSigning) {
                    error(ONLY_ONE + KeyDescriptor.DEFAULT_ELEMENT_LOCAL_NAME + " with use " + UsageType.SIGNING.toString() + ALLOWED, errors);
                }
                hasSigning = true;
            }
            // The encryption flag is carried through the loop by its return value, because the
            // helper cannot update a local variable of the caller.
            hasEncryption = checkEncryptionAlgorithm(errors, hasEncryption, keyDesc);
        }
        if (!hasSigning) {
            error("Missing signing key descriptor", errors);
        }
        if (!hasEncryption) {
            error("Missing encryption key descriptor", errors);
        }
    }

    /**
     * Applies only to ENCRYPTION descriptors. Each must list at least one EncryptionMethod, and a
     * second one is reported as a duplicate but still checked.
     */
    private boolean checkEncryptionAlgorithm(List<String> errors, boolean hasEncryption, KeyDescriptor keyDesc) {
        if (UsageType.ENCRYPTION.equals(keyDesc.getUse())) {
            if (hasEncryption) {
                error(ONLY_ONE + KeyDescriptor.DEFAULT_ELEMENT_LOCAL_NAME + " with use " + UsageType.ENCRYPTION.toString() + ALLOWED, errors);
            }
            hasEncryption = true;
            LOG.debug("Validating encryption methods");
            List<EncryptionMethod> encMethods = keyDesc.getEncryptionMethods();
            if (encMethods == null || encMethods.isEmpty()) {
                error(missingElementError(EncryptionMethod.DEFAULT_ELEMENT_NAME), errors);
            } else {
                checkEncryptionAlgorithmMethod(errors, encMethods);
            }
        }
        return hasEncryption;
    }

    @Override
    public void checkEncryptionAlgorithmMethod(List<String> errors, List<EncryptionMethod> encMethods) {
        for (EncryptionMethod method : encMethods) {
            String alg = method.getAlgorithm();
            if (!EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128.equals(alg)
                    && !EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256.equals(alg)) {
                error("Encryption algorithm must be one of "
                                + EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128
                                + " or "
                                + EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256,
                        errors);
            } else {
                if (method.getKeySize() != null) {
                    int size = method.getKeySize().getValue();
                    if (alg.equals(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128) && size != 128
                            || alg.equals(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256) && size != 256) {
                        error("Invalid encryption key size.", errors);
                    }
                }
            }
        }
    }

    /**
     * Returns true when no collection has elements. Null entries count as empty, and a call with
     * no arguments returns true.
     */
    private boolean allNullOrEmpty(Collection<?>... collections) {
        for (Collection<?> c : collections) {
            if (c != null && !c.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every error is logged and also added to the result builder, so it shows up in the logs and
     * in the returned result.
     */
    private void error(String error, Builder resultBuilder) {
        LOG.error("Validation error: {}", error);
        resultBuilder.addError(error);
    }

    /**
     * The list form feeds the checks that end by throwing a MetadataValidationException with all
     * the collected messages.
     */
    private void error(String error, List<String> errors) {
        LOG.error("Validation error: {}", error);
        errors.add(error);
    }

    private void warning(String warning, Builder resultBuilder) {
        LOG.warn("Validation warning: {}", warning);
        resultBuilder.addWarning(warning);
    }

    /**
     * Builds and logs the exception but does not throw it, so callers write "throw
     * mdvException(...)" and the log entry appears even when a caller catches it, as
     * getCertWithUse does.
     */
    private MetadataValidationException mdvException(String error) {
        LOG.error("Validation exception: {}", error);
        return new MetadataValidationException(error);
    }

}
