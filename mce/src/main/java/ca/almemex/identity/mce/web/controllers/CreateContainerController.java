/*
 * Serves a form that turns an uploaded signing key pair and encryption key pair into a
 * downloadable key container. The GET handler offers the two container type labels. The POST
 * handler checks passwords and uploads, and on any problem redirects back through returnBack with
 * a flash error message. Otherwise it builds a ContainerKey per pair with buildKey and serialises
 * them with createContainerFile. For Java KeyStore both keys go into one store streamed to the
 * response; for PKCS12 each key gets its own store and password, and the two stores are zipped
 * into the response.
 */
package ca.almemex.identity.mce.web.controllers;

import ca.almemex.identity.mce.KeyStoreUtil;
import ca.almemex.identity.mce.exceptions.ContainerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/create-container")
public class CreateContainerController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateContainerController.class.getName());
    /**
     * Same path as the class-level mapping and the redirect target used by returnBack.
     */
    public static final String URL = "/create-container";
    private static final String PRIVATE_KEY_ATTR = "keyFile";
    private static final String CERTIFICATE_ATTR = "certificateFile";
    private static final String PRIVATE_KEY_PASS_ATTR = "keyPassword";
    private static final String PRIVATE_KEY_ENC_ATTR = "keyEncFile";
    private static final String CERTIFICATE_ENC_ATTR = "certificateEncFile";
    private static final String PRIVATE_KEY_ENC_PASS_ATTR = "keyEncPassword";
    private static final String CONTAINER_TYPE = "containerTypes";
    private static final String CONTAINER_PASS = "containerPassword";
    private static final String CONTAINER_CONFIRM_PASS = "containerConfirmPassword";
    private static final String CONTAINER_ENC_PASS = "containerEncPassword";
    private static final String CONTAINER_ENC_CONFIRM_PASS = "containerEncConfirmPassword";

    /**
     * These exact labels are shown to the user, posted back as containerTypes and compared,
     * trimmed and case-insensitively, to choose the keystore type.
     */
    private static final String PKCS12_LABEL = "PKCS12";
    private static final String JKS_LABEL = "Java KeyStore";

    @RequestMapping(method = RequestMethod.GET)
    public String createContainer(Model model) {
        // The list is rebuilt on each request; returnBack sends the same two labels as a flash
        // attribute so the form survives a redirect.
        ArrayList<String> containerType = new ArrayList<>();
        containerType.add(JKS_LABEL);
        containerType.add(PKCS12_LABEL);
        model.addAttribute("containerType", containerType);
        return "create-container";
    }

    @RequestMapping(method = RequestMethod.POST)
    public String createContainerAction(
            HttpServletResponse response,
            Model model,
            RedirectAttributes attr,
            @RequestParam(PRIVATE_KEY_ATTR) MultipartFile privateKeyAtt,
            @RequestParam(CERTIFICATE_ATTR) MultipartFile certificateAtt,
            @RequestParam(PRIVATE_KEY_PASS_ATTR) String keyPassword,
            @RequestParam(PRIVATE_KEY_ENC_ATTR) MultipartFile privateKeyEncAtt,
            @RequestParam(CERTIFICATE_ENC_ATTR) MultipartFile certificateEncAtt,
            @RequestParam(PRIVATE_KEY_ENC_PASS_ATTR) String keyEncPassword,
            @RequestParam(CONTAINER_TYPE) String containerType,
            @RequestParam(CONTAINER_PASS) String containerPassword,
            @RequestParam(CONTAINER_CONFIRM_PASS) String containerConfirmPassword,
            @RequestParam(CONTAINER_ENC_PASS) String containerEncPassword,
            @RequestParam(CONTAINER_ENC_CONFIRM_PASS) String containerEncConfirmPassword) {

        LOGGER.info("createcontainer - post - signing cert:" + certificateAtt.getOriginalFilename() + " keyfile:" + privateKeyAtt.getOriginalFilename()
        + " encrypting cert:" + certificateEncAtt.getOriginalFilename() + " encrypting keyfile:" + privateKeyEncAtt.getOriginalFilename() + " container type: " + containerType);

        // Only a length above 64 is rejected: a 65-character password redirects back, while an
        // empty string continues.
        if (keyPassword.length() > 64) {
            return returnBack(attr, "Please enter a valid password for the Signing Key. " +
                    "It must be between 1 and 64 characters.");
        }
        if (keyEncPassword.length() > 64) {
            return returnBack(attr, "Please enter a valid password for the Encryption Key. " +
                    "It must be between 1 and 64 characters.");
        }

        // compareTo is exact and case-sensitive, so "Abc" and "abc" count as different.
        if (containerPassword.compareTo(containerConfirmPassword) != 0) {
            return returnBack(attr, "Please ensure the Container Password and Confirm Password fields are the same.");
        }
        if (containerPassword.length() > 64) {
            return returnBack(attr, "Please enter a valid Container password. " +
                    "It must be between 1 and 64 characters.");
        }

        // A size of zero means an empty upload; this is checked before any key or certificate
        // parsing.
        if (privateKeyAtt.getSize() == 0 || certificateAtt.getSize() == 0) {
            return returnBack(attr, "Please upload a valid Signing private Key and Certificate.");
        }
        if (privateKeyEncAtt.getSize() == 0 || certificateEncAtt.getSize() == 0) {
            return returnBack(attr, "Please upload a valid Encryption private Key and Certificate.");
        }

        // A JKS holds both keys in one store; PKCS12 gets one file per key, zipped together
        boolean combineFlag = false;
        // A type matching neither label leaves combineFlag false and skips the PKCS12 checks, so
        // it takes the per-key path until createContainerFile throws ContainerException, which is
        // reported through returnBack.
        if (containerType.trim().compareToIgnoreCase(JKS_LABEL) == 0) {
            combineFlag = true;
        }
        // The encryption container password is checked only for PKCS12, because only that path
        // writes a second store with it; for JKS both keys share containerPassword.
        if (containerType.trim().compareToIgnoreCase(PKCS12_LABEL) == 0) {
            if (containerEncPassword.compareTo(containerEncConfirmPassword) != 0) {
                return returnBack(attr, "Please ensure the Container Password and Confirm Password fields are the same.");
            }
            if (containerEncPassword.length() > 64) {
                return returnBack(attr, "Please enter a valid Container password. " +
                        "It must be between 1 and 64 characters.");
            }
        }

        // Registers BouncyCastle for the JVM when it is absent; the PKCS12 path asks for the "BC"
        // provider by name, and getInstance would otherwise throw NoSuchProviderException.
        Provider provider = Security.getProvider("BC");
        if (provider == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        try {
            List<ContainerKey> keys  = new ArrayList<>();


            // Each key is read with its own password; the suffixes keep the aliases apart, e.g. CN
            // "app" gives "app-sign" and "app-enc".
            ContainerKey signingKey = buildKey(certificateAtt, privateKeyAtt, keyPassword, "-sign");
            ContainerKey encryptionKey = buildKey(certificateEncAtt, privateKeyEncAtt, keyEncPassword, "-enc");

            keys.add(signingKey);
            keys.add(encryptionKey);

            // The file name joins both CNs as they stand, e.g. "app-app-keystore.jks" or
            // "app-app-p12.zip".
            String keystoreFilenamePrefix = signingKey.getCn() + "-" + encryptionKey.getCn();

            if (combineFlag) {
                String jksFileName = keystoreFilenamePrefix + "-keystore.jks";
                response.setHeader("Content-Disposition", "attachment; filename=\"" + jksFileName + "\"");
                response.setContentType("application/octet-stream");

                byte[] jks = createContainerFile(keys, containerPassword, containerType);

                // The whole store is built in memory before copying, so a failure while building
                // it writes no partial body.
                IOUtils.copy(new ByteArrayInputStream(jks), response.getOutputStream());
            } else {
                // Each PKCS12 store holds one key and has its own password: the signing store uses
                // containerPassword and the encryption store uses containerEncPassword.
                byte[] signingP12 = createContainerFile(Collections.singletonList(signingKey), containerPassword, containerType);
                byte[] encryptionP12 = createContainerFile(Collections.singletonList(encryptionKey), containerEncPassword, containerType);
                String p12ZipFileName = keystoreFilenamePrefix + "-p12.zip";
                response.setHeader("Content-Disposition", "attachment; filename=\"" + p12ZipFileName + "\"");
                response.setContentType("application/zip");

                // Closing this stream writes the zip's closing records and also closes the
                // response output stream.
                ZipOutputStream zipper = new ZipOutputStream(response.getOutputStream());

                // Entry names come from the aliases, e.g. "app-sign.p12" and "app-enc.p12", and
                // these always differ because one ends in -sign and the other in -enc.
                zipper.putNextEntry(new ZipEntry(signingKey.getAlias() + ".p12"));
                zipper.write(signingP12);

                zipper.putNextEntry(new ZipEntry(encryptionKey.getAlias() + ".p12"));
                zipper.write(encryptionP12);

                zipper.close();
            }
        } catch (ContainerException | IOException ex) {
            LOGGER.warn("failed creating container", ex);
            // The exception message is shown to the user on the redirected form page.
            return returnBack(attr, "Unable to create container, " + ex.getMessage());
        }

        // Returning null while the method takes HttpServletResponse tells Spring MVC that the
        // response was written here, so no view is rendered.
        return null;
    }

    /**
     * Reads the private key with the given password and parses the certificate, then takes the CN
     * from the certificate. The alias is the CN with keySuffix appended, unless the CN already
     * ends with it: "app" becomes "app-sign", while "app-sign" stays as it is.
     */
    private ContainerKey buildKey(MultipartFile certFile, MultipartFile keyFile, String password, String keySuffix) throws ContainerException {
        PrivateKey privateKey;

        privateKey = KeyStoreUtil.getPrivateKey(keyFile, password);

        X509Certificate certificate = KeyStoreUtil.getCertificate(certFile);
        String cn = KeyStoreUtil.getCertificateCN(certificate);
        String alias = cn.endsWith(keySuffix) ? cn : cn + keySuffix;

        return new ContainerKey(certificate, privateKey, password, cn, alias);
    }

    /**
     * Flash attributes survive the redirect, so the GET page can show errMsg and the type list;
     * the "redirect:" prefix makes Spring send a redirect to the form instead of rendering a view.
     */
    private String returnBack(RedirectAttributes attr, String message) {
        LOGGER.warn("Page error:  " + message);
        ArrayList<String> containerType = new ArrayList<>();
        containerType.add(JKS_LABEL);
        containerType.add(PKCS12_LABEL);
        attr.addFlashAttribute("containerType", containerType);
        attr.addFlashAttribute("errMsg", message);
        return "redirect:/create-container";
    }

    /**
     * Creates an empty keystore of the requested type and adds each key as a private key entry
     * under its alias, protected by the key's own password with a one-certificate chain. It then
     * serialises the store with containerPass. Any type other than the two labels is rejected
     * before KeyStore is touched, and every checked keystore error is wrapped in
     * ContainerException.
     */
    private byte[] createContainerFile(List<ContainerKey> keys, String containerPass, String type) throws ContainerException {
        // The initial value never matters: each branch that continues sets jks, and the third
        // branch throws.
        boolean jks = true;

        if (type.trim().compareToIgnoreCase(JKS_LABEL) == 0) {
            jks = true;
        } else if (type.trim().compareToIgnoreCase(PKCS12_LABEL) == 0) {
            jks = false;
        } else {
            throw new ContainerException("unhandled type of key container " + type);
        }

        KeyStore keyStore = null;
        try {
            if (jks) {
                LOGGER.info("Requesting java keystore creation...");
                keyStore = KeyStore.getInstance("JKS");
            } else {
                LOGGER.info("Requesting pkcs12 creation...");
                // PKCS12 comes from the BC provider that the POST handler registers beforehand;
                // JKS uses the platform default provider.
                keyStore = KeyStore.getInstance("PKCS12", "BC");
            }
            // Loading with a null stream creates an empty store; it must happen before
            // setKeyEntry, which throws KeyStoreException on an uninitialised store.
            keyStore.load(null, containerPass.toCharArray());

            for (ContainerKey key : keys) {
                // The chain holds only the leaf certificate, and setKeyEntry replaces any existing
                // entry with the same alias.
                keyStore.setKeyEntry(key.getAlias(), key.getPrivateKey(), key.getPassword().toCharArray(), new X509Certificate[]{key.getCertificate()});
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// containerPass protects the store as a whole, while each entry keeps its own key
			// password, which can differ from it.
			keyStore.store(baos, containerPass.toCharArray());
            baos.close();

            LOGGER.info("Container file(s) are saved");

            return baos.toByteArray();
        } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException | NoSuchProviderException e) {
            throw new ContainerException("Unable to create container", e);
        }
    }
}
