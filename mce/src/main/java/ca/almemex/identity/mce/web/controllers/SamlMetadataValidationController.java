/*
 * Serves a page for checking uploaded SAML metadata and, when requested, signing it. A POST first
 * checks the metadata bytes with the injected MetadataValidator. Without the sign flag it stops
 * there with a success flash message. Otherwise it parses the bytes into an EntityDescriptor and
 * loads the uploaded key store as PKCS12 or JKS, retrying once with the other type after certain
 * load failures. It then picks an alias and builds an X.509 credential, and signXML signs the
 * descriptor, which is serialized and streamed back as a download. Rejected input goes through
 * redirectTo, which flashes the error and checkbox state and returns to the page.
 */
package ca.almemex.identity.mce.web.controllers;

import ca.almemex.identity.mce.KeyStoreUtil;
import ca.almemex.identity.mce.XmlUtils;
import ca.almemex.identity.mdv.validate.ClientEnvironment;
import ca.almemex.identity.mdv.validate.MetadataValidator;
import ca.almemex.identity.mdv.validate.ValidationResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.BasicSecurityConfiguration;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.xml.sax.SAXException;

@Controller
public class SamlMetadataValidationController {
    /**
     * Shared by the GET and POST mappings; the redirects below use the same path as a literal
     * string.
     */
    public static final String URL = "/metadata-validate";
    /**
     * Request parameter names the upload form must use; the key-store names and signFlag only
     * matter when signing.
     */
    private static final String METADATA_FILE_ATTR = "mdFile";
    private static final Logger LOGGER =
            LoggerFactory.getLogger(SamlMetadataValidationController.class.getName());
    private static final String KEY_FILE_ATTR = "keyStoreFile";
    private static final String KEY_ALIAS_ATTR = "keyStoreAlias";
    private static final String KEY_STORE_PASSWORD_ATTR = "keyStorePassword";
    private static final String KEY_ALIAS_PASSWORD_ATTR = "signingAliasPassword";
    /**
     * Flash attribute names the page reads after a redirect: the error, plus the initial states of
     * the validate-only and sign checkboxes.
     */
    private static final String ERROR_MSG_ATTR = "errMsg";
    private static final String VALIDATE_ONLY_INIT_ATTR = "valOnlyInitVal";
    private static final String SIGN_INIT_ATTR = "signInitVal";
    private static final String SIGNATURE_FLAG_ATTR = "signFlag";

    private final MetadataValidator metadataValidator;

    @Autowired
    public SamlMetadataValidationController(MetadataValidator metadataValidator) {
        LOGGER.info("using metadata validator implementation class {}", metadataValidator.getClass());
        this.metadataValidator = metadataValidator;
    }


    @RequestMapping(value = URL, method = RequestMethod.GET)
    public String getMetadataValidate(Model model) {
        return "metadata-validate";
    }

    @RequestMapping(value = URL, method = RequestMethod.POST)
    public String validateFile(
            HttpServletResponse response,
            HttpServletRequest request,
            RedirectAttributes attr,
            @RequestParam(value = METADATA_FILE_ATTR, required = false) MultipartFile metadataFile,
            @RequestParam(value = SIGNATURE_FLAG_ATTR, required = false) String signFlag,
            @RequestParam(value = KEY_FILE_ATTR, required = false) MultipartFile keyFile,
            @RequestParam(value = KEY_ALIAS_ATTR, required = false) String keyAlias,
            @RequestParam(value = KEY_STORE_PASSWORD_ATTR, required = false, defaultValue = "") String keyStorePassword,
            @RequestParam(value = KEY_ALIAS_PASSWORD_ATTR, required = false, defaultValue = "") String keyAliasPassword)
            throws IOException, NoSuchAlgorithmException, KeyStoreException, TransformerException, MarshalException, SAXException, InvalidAlgorithmParameterException, ParserConfigurationException, XMLSignatureException {

        // Clears request attributes stored under the upload and password names; the bound method
        // parameters already hold the values, since removeAttribute affects attributes only, not
        // request parameters.
        request.removeAttribute(KEY_FILE_ATTR);
        request.removeAttribute(KEY_STORE_PASSWORD_ATTR);
        request.removeAttribute(KEY_ALIAS_PASSWORD_ATTR);
        request.removeAttribute(METADATA_FILE_ATTR);

        // Any non-null signFlag, even an empty string, switches to signing; this flag is passed to
        // every redirectTo so the page restores the matching checkbox.
        boolean validateOnly = true;

        if (signFlag != null) {
            LOGGER.info("Validating metadata file.");
            validateOnly = false;
        } else {
            LOGGER.info("Validating file only.");
        }

        KeyStore keyStore = null;
        X509Certificate cert = null;
        PrivateKey key = null;

        byte[] metadataBytes = null;

        if (metadataFile == null || metadataFile.isEmpty()) {
            return redirectTo(attr, ErrorMessages.METADATA_FILE_INVALID, validateOnly);
        }

        metadataBytes = metadataFile.getBytes();
        LOGGER.info("File found for metadata: " + metadataFile.getOriginalFilename());
        LOGGER.info("File content size: " + metadataBytes.length);

        // The bytes are checked under a fixed name and the PE environment, whatever the uploaded
        // file was called.
        ValidationResult result = metadataValidator.validate("toolkit.xml", metadataBytes, ClientEnvironment.PE, null, null, null);

        // The whole error collection is flashed as one attribute, so the page may receive a list
        // here rather than a single string.
        if (!result.getValidationErrors().isEmpty()) {
            return redirectTo(attr, result.getValidationErrors(), validateOnly);
        }

        // Validate-only requests end here, before any key store is read.
        if (validateOnly) {
            attr.addFlashAttribute("successMessage", "Metadata is valid.");
            return "redirect:/metadata-validate";
        }

        // Parsed before the key file is checked; the cast requires the metadata root to be an
        // EntityDescriptor.
        EntityDescriptor entityDescriptor = (EntityDescriptor) XmlUtils.parseXML(metadataBytes);

        if (keyFile == null || keyFile.isEmpty()) {
            return redirectTo(attr, ErrorMessages.CONTAINER_FILE_INVALID, validateOnly);
        }

        // Retry state: tryCount allows at most two load attempts, and tryJKS/tryP12 pick the
        // format for the current attempt.
        boolean tryAgainFlag = true;
        boolean tryJKS = false;
        boolean tryP12 = false;
        int tryCount = 0;

        String extension = FilenameUtils.getExtension(keyFile.getOriginalFilename());

        // With any other extension, both flags stay false and the first attempt rejects the file.
        if (extension.equalsIgnoreCase("p12")) {
            tryP12 = true;
            tryJKS = false;
        } else if (extension.equalsIgnoreCase("jks")) {
            tryJKS = true;
            tryP12 = false;
        }


        // Example for "store.jks": attempt 1 loads JKS; if that throws a plain IOException,
        // continue re-enters here, ++tryCount makes it 2, and the flip below switches to PKCS12.
        while (tryAgainFlag && (++tryCount <= 2)) {
            try {
                LOGGER.debug("loopCounter " + tryCount + " - content type of keystore: " + keyFile.getOriginalFilename() + " : " + keyFile.getContentType().toString());
                // The flip happens only on the second attempt, so each format is tried at most
                // once.
                if (tryCount == 2) {
                    if (tryJKS) {
                        tryJKS = false;
                        tryP12 = true;
                    } else {
                        tryJKS = true;
                        tryP12 = false;
                    }
                }

                //the first attempt uses the type given by the filename extension,
                //the second attempt uses the other type
                if (tryP12) {
                    keyStore = KeyStoreUtil.createKeyStore(KeyStoreUtil.PKCS12, new ByteArrayInputStream(keyFile.getBytes()),
                            keyStorePassword.toCharArray());
                } else if (tryJKS) {
                    keyStore = KeyStoreUtil.createKeyStore(KeyStoreUtil.JKS, new ByteArrayInputStream(keyFile.getBytes()),
                            keyStorePassword.toCharArray());
                } else {
                    // Reached only on the first attempt, because the second-attempt flip always
                    // sets one of the flags.
                    tryAgainFlag = false;
                    return redirectTo(attr, ErrorMessages.CONTAINER_FILE_INVALID, validateOnly);
                }

                if (keyStore == null) {
                    tryAgainFlag = false;
                    return redirectTo(attr, ErrorMessages.CONTAINER_FILE_INVALID, validateOnly);
                }
            } catch (CertificateException e) {
                tryAgainFlag = false;
                return redirectTo(attr, "Unable to load the certificate", validateOnly);
            } catch (IOException e) {
                // An IOException caused by an unrecoverable key or bad padding ends the loop at
                // once instead of trying the other format.
                if ((e.getCause() instanceof UnrecoverableKeyException) || (e.getCause() instanceof BadPaddingException)) {
                    tryAgainFlag = false;
                    return redirectTo(attr, ErrorMessages.CONTAINER_KEY_INVALID, validateOnly);
                }
                // Any other IOException on the first attempt is treated as a format mismatch;
                // continue skips the reset below so the loop runs again.
                if (tryCount < 2) {
                    //provided keystore is not of the expected type
                    LOGGER.info("Unable to open the key store, trying again...");
                    continue;
                }
                tryAgainFlag = false;
                return redirectTo(attr, ErrorMessages.CONTAINER_KEY_INVALID, validateOnly);
            } catch (KeyStoreException e) {
                tryAgainFlag = false;
                return redirectTo(attr, "There was a problem with the key store file", validateOnly);
            }
            // A successful load on either attempt ends the loop with keyStore set.
            tryAgainFlag = false;
        }

        //find the key alias
        String alias = null;
        LOGGER.info("Provided key is : " + keyAlias);

        // A missing or blank alias uses the one-argument lookup; otherwise the named alias is
        // looked up.
        if (keyAlias == null || keyAlias.trim().isEmpty()) {
            //find the first key if none passed as a param
            alias = KeyStoreUtil.getKeyAlias(keyStore);
        } else {
            //find the passed key
            alias = KeyStoreUtil.getKeyAlias(keyStore, keyAlias);
        }

        LOGGER.info("Keystore alias found: " + alias);
        if (alias == null) {
            return redirectTo(attr, ErrorMessages.SIGNING_ALIAS_NOT_FOUND, validateOnly);
        }

        try {
            cert = (X509Certificate) keyStore.getCertificate(alias);
            // The entry password is separate from the store password and defaults to the empty
            // string when not sent.
            key = (PrivateKey) keyStore.getKey(alias, keyAliasPassword.toCharArray());

            if (cert == null || key == null) {
                return redirectTo(attr, ErrorMessages.SIGNING_ALIAS_NOT_FOUND, validateOnly);
            }
        } catch (UnrecoverableKeyException e) {
            return redirectTo(attr, ErrorMessages.SIGNING_PASS_INVALID, validateOnly);
        } catch (ClassCastException e) {
            return redirectTo(attr, "An invalid type of key or certificate was uploaded", validateOnly);
        }

        BasicX509Credential credential = new BasicX509Credential();
        credential.setPrivateKey(key);
        credential.setEntityCertificate(cert);

        // RSA-SHA256 signature with SHA-256 reference digests; true keeps the KeyInfo that signXML
        // prepares, so the certificate travels with the signature.
        signXML(entityDescriptor, credential, SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256, SignatureConstants.ALGO_ID_DIGEST_SHA256, true);

        // Serialized only after signXML returns, so the output includes the computed signature
        // value.
        byte[] signedFile = XmlUtils.serialize(entityDescriptor);


        response.setHeader("Content-Disposition", "attachment; filename=\"signed.xml\"");
        response.setContentType("application/xml");


        IOUtils.copy(new ByteArrayInputStream(signedFile), response.getOutputStream());

        // No view name is returned; the signed document has already been written to the response
        // body.
        return null;

    }

    /**
     * Builds a Signature, lets SecurityHelper fill in the remaining parameters, attaches it to the
     * object, marshals the object to DOM, then computes the signature. Marshalling must come
     * before Signer.signObject, because signing works on the marshalled DOM. Library checked
     * exceptions are rethrown as IllegalStateException, so they bypass redirectTo.
     */
    public void signXML(SignableXMLObject xml, Credential signingCredential, String algorithm, String digestMethod,
                        boolean attachCertificate) {

        Signature signature = XmlUtils.createXMLObject(Signature.class, Signature.DEFAULT_ELEMENT_NAME);
        signature.setSignatureAlgorithm(algorithm);
        signature.setSigningCredential(signingCredential);

        BasicSecurityConfiguration secConfig = (BasicSecurityConfiguration) Configuration.getGlobalSecurityConfiguration();
        // This changes the process-wide global security configuration, so the digest method set
        // here also applies to later users of that configuration.
        secConfig.setSignatureReferenceDigestMethod(digestMethod);


        try {
            // Completes the signature parameters from the credential and secConfig; the null
            // argument leaves the KeyInfo generator choice to the library.
            SecurityHelper.prepareSignatureParams(signature, signingCredential, secConfig, null);
        } catch (org.opensaml.xml.security.SecurityException e) {
            throw new IllegalStateException("Failed preparing signature parameters to sign", e);
        }

        if (!attachCertificate) {
            // Drops any KeyInfo so that no certificate is embedded in the signature.
            signature.setKeyInfo(null);
        }

        // this is needed to actually add the signature section.
        xml.setSignature(signature);

        try {
            // Builds the DOM, including the empty Signature element that the signing step fills
            // in.
            Configuration.getMarshallerFactory().getMarshaller(xml).marshall(xml);
        } catch (MarshallingException e) {
            throw new IllegalStateException("failed marshalling xml signature", e);
        }
        try {
            Signer.signObject(signature);
        } catch (SignatureException e) {
            throw new IllegalStateException("failed signing SAML", e);
        }
    }

    /**
     * @param attr         the redirect attributes var
     * @param error        The error message or list of messages to display
     * @param validateOnly the initial value of validation check box to display after redirect
     * @return the redirect string
     */
    public static String redirectTo(RedirectAttributes attr, Object error, boolean validateOnly) {
        LOGGER.warn("Error returned: " + error);
        attr.addFlashAttribute(ERROR_MSG_ATTR, error);
        attr.addFlashAttribute(VALIDATE_ONLY_INIT_ATTR, validateOnly);
        // Both checkbox flags come from one boolean, so exactly one of them is initially checked.
        attr.addFlashAttribute(SIGN_INIT_ATTR, !validateOnly);
        return "redirect:/metadata-validate";
    }

    /**
     * Defaults validateOnly to false, so the page reopens with the sign checkbox selected.
     */
    public static String redirectTo(RedirectAttributes attr, String error) {
        return redirectTo(attr, error, false);
    }
}
