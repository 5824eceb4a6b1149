/*
 * Adds an uploaded private key and certificate to an uploaded Java KeyStore or PKCS12 container
 * and returns the updated container as a download under its original file name. The GET handler
 * offers the two container type labels; the POST handler validates uploads and passwords, reads
 * the key and certificate through KeyStoreUtil, then importContainerFile loads the container with
 * its password, stores the key under the chosen alias and serialises it again. Every user-facing
 * failure goes through returnBack, which redirects to the form with the error message as a flash
 * attribute.
 */
package ca.almemex.identity.mce.web.controllers;

import ca.almemex.identity.mce.KeyStoreUtil;
import ca.almemex.identity.mce.exceptions.ContainerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
@RequestMapping("/import-container")
public class ImportContainerController
{
    public static final String URL = "/import-container";
    private final static Logger LOGGER = LoggerFactory.getLogger(ImportContainerController.class.getName());

    /**
     * Request parameter names the form fields must use; CONTAINER_TYPE carries one of the two
     * labels below.
     */
    private static final String PRIVATE_KEY_ATTR = "keyFile";
    private static final String CERTIFICATE_ATTR = "certificateFile";
    private static final String PRIVATE_KEY_PASS_ATTR = "keyPassword";
    private static final String ALIAS_ATTR = "alias";
    private static final String PRIVATE_KEY_NEW_PASS_ATTR = "keyNewPassword";
    private static final String PRIVATE_KEY_NEW_PASS_CONFIRMATION_ATTR = "keyNewPasswordConfirmation";
    private static final String CONTAINER_TYPE = "containerTypes";
    private static final String CONTAINER_FILE_ATTR = "containerFile";
    private static final String CONTAINER_PASS = "containerPassword";

    /**
     * Display labels that also serve as the values importContainerFile matches, ignoring case, to
     * pick the keystore type.
     */
    private static final String PKCS12_LABEL = "PKCS12";
    private static final String JKS_LABEL = "Java KeyStore";

    @RequestMapping(method= RequestMethod.GET)
    public String importContainer(Model model)
    {
        // JKS is added first, so it comes first in the list handed to the view.
        ArrayList<String > containerType = new ArrayList<>();
        containerType.add(JKS_LABEL);
        containerType.add(PKCS12_LABEL);
        model.addAttribute("containerType", containerType);
        return "import-container";
    }

    /*
        Imports the key and certificate into the uploaded container and sends it back as a file download.
     */
    @RequestMapping(method=RequestMethod.POST)
    public String importContainerAction( HttpServletResponse response, Model model,
                                            RedirectAttributes attr,
                                            @RequestParam(PRIVATE_KEY_ATTR) MultipartFile privateKeyAtt,
                                            @RequestParam(CERTIFICATE_ATTR) MultipartFile certificateAtt,
                                            @RequestParam(PRIVATE_KEY_PASS_ATTR) String keyPassword,
                                            @RequestParam(ALIAS_ATTR) String alias,
                                            @RequestParam(PRIVATE_KEY_NEW_PASS_ATTR) String keyNewPassword,
                                            @RequestParam(PRIVATE_KEY_NEW_PASS_CONFIRMATION_ATTR) String keyNewPasswordConfirmation,
                                            @RequestParam(CONTAINER_TYPE) String containerType,
                                            @RequestParam(CONTAINER_PASS) String containerPassword,
                                            @RequestParam(CONTAINER_FILE_ATTR) MultipartFile containerAttr )
    {
        LOGGER.info("importcontainer - post -  cert:" + certificateAtt.getOriginalFilename() + " keyfile:" + privateKeyAtt.getOriginalFilename() + " alias:" + alias + " container:" + containerAttr.getOriginalFilename() + " container type: " + containerType);

        // getSize() is 0 for an empty upload, so both the key and the certificate must carry
        // content.
        if( privateKeyAtt.getSize() == 0 || certificateAtt.getSize() == 0){
            return returnBack(attr, "Please upload a valid private Key and Certificate.");
        }

        if( containerAttr.getSize() == 0){
            return returnBack(attr, ErrorMessages.CONTAINER_FILE_INVALID);
        }

        // An alias of only spaces is rejected, but the untrimmed alias is what gets stored in the
        // container.
        if( alias.trim().length() == 0 )
        {
            return returnBack(attr, "Please provide a valid New Alias.");
        }
        // Only a length above 64 after trimming is rejected here; an empty new password passes and
        // later makes the key keep its original password.
        if( keyNewPassword.trim().length() > 64 ){
            return returnBack(attr, "Please enter a valid New Key password. It must be between 1 and 64 characters.");
        }
        // equals is case-sensitive, so the confirmation must match exactly.
        if( !keyNewPassword.equals(keyNewPasswordConfirmation) )
        {
            return returnBack(attr, "Please ensure the New Key Password and Confirm New Key Password fields are the same.");
        }

        // BC is added only when absent, because the PKCS12 keystore is requested from the "BC"
        // provider by name.
        Provider p = Security.getProvider("BC");
        if (p == null) {
            Security.addProvider(new BouncyCastleProvider());
        }


        PrivateKey privateKey = null;
        X509Certificate certificate = null;
        String certificateCN = "no-name";
        try
        {
            // Any ContainerException while reading the key is reported as a wrong key password.
            privateKey = KeyStoreUtil.getPrivateKey(privateKeyAtt, keyPassword);
        }catch( ContainerException e )
        {
            return returnBack(attr, "Please enter a valid Key Password.");
        }

        try {
            // If either reading the certificate or extracting its CN fails, the user gets the same
            // DER/PEM and expiry hint.
            certificate = KeyStoreUtil.getCertificate(certificateAtt);
            certificateCN = KeyStoreUtil.getCertificateCN(certificate);
        }catch( ContainerException e ){
            LOGGER.debug("Unable to open the certificate, ensure that the file is DER-encoded or PEM-encoded Certificate and it has not yet expired.");
            return returnBack(attr, "Unable to open the certificate, ensure that the file is DER-encoded or PEM-encoded Certificate and it has not yet expired.");
        }

        try{
            // The whole container is built in memory before any header is set, so a failure still
            // returns the redirect with nothing written to the response.
            final byte[] keystoreBytes = importContainerFile(certificateCN, certificate, privateKey, keyPassword, alias, keyNewPassword, containerPassword, containerType, containerAttr);
            response.setHeader("Content-Disposition", "attachment; filename=\"" + headerFileName(containerAttr.getOriginalFilename()) + "\"");
            response.setContentType("application/octet-stream");
            // Returning null after the copy tells Spring MVC the response is complete and no view
            // is rendered.
            IOUtils.copy(new ByteArrayInputStream(keystoreBytes), response.getOutputStream());

        }catch(ContainerException | IOException e){
            LOGGER.warn("Unable to import key/cert into container. " + e.getMessage());
            return returnBack(attr, e.getMessage());
        }

        return null;
    }
    /**
     * Same filtering as in GenKeysController: control characters, DEL, quote and backslash become
     * '_'; a null original file name turns into "null" through String.valueOf.
     */
    private static String headerFileName(final String name) {
        final String value = String.valueOf(name);
        final StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            sb.append(c < 0x20 || c == 0x7f || c == '"' || c == '\\' ? '_' : c);
        }
        return sb.toString();
    }
    /**
     * Flash attributes survive the redirect for one request, which is how errMsg and the type list
     * reach the re-rendered form.
     */
    private String  returnBack(RedirectAttributes attr, String message) {
        LOGGER.warn("Page error:  "+ message);

        ArrayList<String > containerType = new ArrayList<>();
        containerType.add(JKS_LABEL);
        containerType.add(PKCS12_LABEL);
        attr.addFlashAttribute("containerType", containerType);
        attr.addFlashAttribute("errMsg", message);
        return "redirect:/import-container";
    }
    private byte[] importContainerFile(String certificateCN, X509Certificate certificate, PrivateKey privateKey, String keyPass, String alias, String keyNewPassword, String containerPass, String type, MultipartFile containerFile) throws ContainerException
    {
        // The type text is trimmed and compared ignoring case, so " java keystore " selects JKS;
        // anything other than the two labels throws before any keystore is created.
        boolean jks = true;
        if(type.trim().compareToIgnoreCase(JKS_LABEL) == 0)
        {
            jks = true;
        }else if(type.trim().compareToIgnoreCase(PKCS12_LABEL) == 0 )
        {
            jks = false;
        }else
        {
            throw new ContainerException("unhandled type of key container " + type);
        }

        KeyStore keyStore = null;
        try
        {
            if(jks)
            {
                LOGGER.info("Importing into java keystore...");
                // JKS comes from the default providers, while PKCS12 is taken from Bouncy Castle.
                keyStore = KeyStore.getInstance("JKS");
            }else
            {
                LOGGER.info("Importing into pkcs12...");
                keyStore = KeyStore.getInstance("PKCS12", "BC");
            }
        }catch(NoSuchProviderException|KeyStoreException e )
        {
            throw new ContainerException("Unable to recreate container", e);
        }

        try (InputStream containerStream = containerFile.getInputStream())
        {
            // The uploaded container is loaded with its own password; a wrong password or a
            // corrupt file surfaces as IOException.
            keyStore.load(containerStream, containerPass.toCharArray());
        }catch(IOException e)
        {
            throw new ContainerException("Unable to open the container. Please ensure the container is valid and its password is correct." , e);
        }catch( NoSuchAlgorithmException e )
        {
            throw new ContainerException("Unable to open the container. Please ensure the cryptographic algorithm is valid.", e);
        }catch( CertificateException e ){
            throw new ContainerException("Unable to read the certificate. Please ensure the certificate is valid and has not expired.", e);
        }


        try
        {
            // The chain holds only the uploaded certificate, with no intermediates.
            X509Certificate[] certChain = new X509Certificate[1];
            certChain[0] = certificate;
            String newPass = null;
            if(keyNewPassword.equalsIgnoreCase("") || keyNewPassword == null){
                // An empty new password reuses the original key password, so the entry keeps the
                // password the key file came with.
                newPass = keyPass;
            }else{
                newPass = keyNewPassword;
            }
            // setKeyEntry replaces any existing entry under the same alias.
            keyStore.setKeyEntry(alias, privateKey, newPass.toCharArray(), certChain);

            LOGGER.debug("Key and Cert are stored in container. Type of container: " + type);
            //Write the keystore to memory
            ByteArrayOutputStream outFile = new ByteArrayOutputStream();
            // The container is written back with the same password it was loaded with.
            keyStore.store(outFile, containerPass.toCharArray());

            outFile.close();


            // Closing a ByteArrayOutputStream has no effect, so its bytes stay readable after
            // close.
            return outFile.toByteArray();
        }catch( KeyStoreException|CertificateException|IOException|NoSuchAlgorithmException e )
        {
            throw new ContainerException("Unable to recreate container!", e);
        }
    }
}
