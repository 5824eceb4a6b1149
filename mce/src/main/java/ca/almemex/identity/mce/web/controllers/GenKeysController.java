/*
 * Serves a form for creating key material and, on submit, builds two independent RSA key pairs,
 * one for signing and one for encryption, each with a certificate signing request, and streams all
 * four results back as one zip download. The GET handler only passes the configured base DN to the
 * form view. The POST handler validates the inputs, generates keys through
 * generateAndConvertRsaKeyPair, encrypts each private key with its own password into PKCS#8 PEM,
 * builds a SHA256withRSA CSR per key, and adds each item through writePemToZip. The Bouncy Castle
 * provider must be registered before key conversion and encryption, since both look it up by name.
 */
package ca.almemex.identity.mce.web.controllers;

import ca.almemex.identity.mce.KeyStoreUtil;
import ca.almemex.identity.mce.web.config.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class GenKeysController
{
    private final static Logger LOGGER = LoggerFactory.getLogger(GenKeysController.class.getName());
    /**
     * Path of the form page; URLAction is the path the form posts to.
     */
    public static final String URL = "/gen-keys";
    public static final String URLAction = "/gen-keys-response";

    /**
     * Supplies the base distinguished name that prefixes the generated subject names, both on the
     * form and in the CSRs.
     */
    private final CertificateGenerationProperties certificateGenerationProperties;

    @Autowired
    public GenKeysController(CertificateGenerationProperties certificateGenerationProperties) {
        this.certificateGenerationProperties = certificateGenerationProperties;
    }

    /**
     * Renders the gen-keys view with the configured base DN as the baseDn attribute.
     */
    @RequestMapping(value=URL, method=RequestMethod.GET)
    public String genKeys(Model model) {
        model.addAttribute("baseDn", certificateGenerationProperties.getBaseDn());
        return "gen-keys";
    }

    /*
        Generates the keys and CSRs and sends them as a zip file download.
     */
    @RequestMapping(value=URLAction, method=RequestMethod.POST)
    public String genKeysAction(HttpServletResponse response, HttpServletRequest request,
            @RequestParam("commonName") String commonName, @RequestParam("keySignPassword") String keySignPassword,
            @RequestParam("keySignPassword2") String keySignPassword2, @RequestParam("keyCryptPassword") String keyCryptPassword,
            @RequestParam("keyCryptPassword2") String keyCryptPassword2,
            Model model ) {
        // Trimming comes first, so the 1 to 64 character limit applies to the name without
        // surrounding spaces; a name of only spaces becomes empty and is rejected.
        commonName = commonName.trim();

        if (commonName.length()==0 || commonName.length()>64) {
            model.addAttribute("errMsg", "Please enter a valid Common Name. It must be between 1 and 64 characters.");
            return "gen-keys";
        }

        // compareTo returns 0 only for identical strings, so any difference between a password and
        // its confirmation re-renders the form; each check returns early, so only the first
        // failure is reported.
        if (keySignPassword.compareTo(keySignPassword2) != 0 ) {
            model.addAttribute("errMsg", "Please ensure the Signing Key Password and Confirm Password fields are the same.");
            return "gen-keys";
        }

        if (keySignPassword.length()<1 || keySignPassword.length()>64) {
            model.addAttribute("errMsg", "Please enter a valid password for the Signing Key. It must be between 1 and 64 characters.");
            return "gen-keys";
        }

        if (keyCryptPassword.compareTo(keyCryptPassword2) != 0 ) {
            model.addAttribute("errMsg", "Please ensure the Encryption Key Password and Confirm Password fields are the same.");
            return "gen-keys";
        }

        if (keyCryptPassword.length()<1 || keyCryptPassword.length()>64) {
            model.addAttribute("errMsg", "Please enter a valid password for the Encryption Key. It must be between 1 and 64 characters.");
            return "gen-keys";
        }

        //Time suffix makes the subject names and file names reasonably unique
        String cn = commonName;
        // One suffix is shared by both subject names and all file names, so with suffix "-123" and
        // name "Alice" the entries are named like "Alice-123-sign.key".
        String timeSuffix = "-" + System.currentTimeMillis();

        try {
            // Registers Bouncy Castle so the "BC" lookups below can find it; adding a provider
            // whose name is already installed leaves the provider list unchanged, so repeated
            // requests do not stack copies.
            Security.addProvider(new BouncyCastleProvider());

            // Public exponent 65537, key size from AppConfig, and a primality certainty of 80 for
            // the generated primes.
            KeyPair signing = generateAndConvertRsaKeyPair(65537, AppConfig.KEY_SIZE, 80);
            KeyPair encryption = generateAndConvertRsaKeyPair(65537, AppConfig.KEY_SIZE, 80);

            // One builder encrypts both private keys with PBE_SHA1_3DES; its random source and
            // password are reset before the second build so each key is protected by its own
            // password.
            JceOpenSSLPKCS8EncryptorBuilder encryptorBuilder = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.PBE_SHA1_3DES);
            encryptorBuilder.setRandom(new SecureRandom());
            encryptorBuilder.setPasssword(keySignPassword.toCharArray());
            OutputEncryptor oe = encryptorBuilder.build();
            JcaPKCS8Generator signing_pkcs8 = new JcaPKCS8Generator(signing.getPrivate(), oe);
            // generate() yields the encrypted PKCS#8 structure as a PemObject, which writePemToZip
            // later renders as text.
            PemObject signing_pem = signing_pkcs8.generate();

            encryptorBuilder.setRandom(new SecureRandom());
            encryptorBuilder.setPasssword(keyCryptPassword.toCharArray());
            oe = encryptorBuilder.build();
            JcaPKCS8Generator encryption_pkcs8 = new JcaPKCS8Generator(encryption.getPrivate(), oe);
            PemObject encryption_pem = encryption_pkcs8.generate();

            // Only the DN form of the name is escaped; the file names below use the raw trimmed
            // commonName.
            cn = KeyStoreUtil.escapeCN(cn);

            // Example: baseDn "O=Example" and cn "Alice" give "O=Example,CN=Alice", and with
            // suffix "-123" the signing subject becomes "O=Example,CN=Alice-123-sign", so both
            // suffixes end up inside the CN value.
            String DName = certificateGenerationProperties.getBaseDn() +",CN="+cn;
            String DNWithTimeSuffix = DName + timeSuffix;

            ///Sign CSR
            X500Principal x500Principal = new X500Principal(DNWithTimeSuffix + "-sign");
            PKCS10CertificationRequestBuilder signing_p10Builder = new JcaPKCS10CertificationRequestBuilder(x500Principal, signing.getPublic());
            JcaContentSignerBuilder signing_csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
            // Each CSR is signed with the private key of the pair it requests a certificate for,
            // which proves possession of that key.
            ContentSigner signing_signer = signing_csBuilder.build(signing.getPrivate());
            PKCS10CertificationRequest signing_csr = signing_p10Builder.build(signing_signer);

            PKCS10CertificationRequestBuilder encryption_p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(DNWithTimeSuffix + "-enc"), encryption.getPublic());
            JcaContentSignerBuilder encryption_csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
            ContentSigner encryption_signer = encryption_csBuilder.build(encryption.getPrivate());
            PKCS10CertificationRequest encryption_csr = encryption_p10Builder.build(encryption_signer);



            final String keyIdentifier = commonName + timeSuffix;
            final String zipFileName = "keys-and-csrs-" + keyIdentifier +    ".zip";

            // Headers are set before the first byte reaches the response stream; the name goes
            // through headerFileName so quotes, backslashes and control characters cannot appear
            // inside the quoted value.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + headerFileName(zipFileName) + "\"");
            response.setContentType("application/zip");

            // Entries are written straight into the response; closing the zip stream finishes the
            // archive, and returning null tells Spring MVC the response has been handled rather
            // than naming a view.
            ZipOutputStream zipper = new ZipOutputStream(response.getOutputStream());
            writePemToZip(signing_pem, keyIdentifier + "-sign.key", zipper);
            writePemToZip(signing_csr, keyIdentifier + "-sign.csr", zipper);
            writePemToZip(encryption_pem, keyIdentifier + "-enc.key", zipper);
            writePemToZip(encryption_csr, keyIdentifier + "-enc.csr", zipper);
            LOGGER.info("Keys and CSRs successfully created for " + DNWithTimeSuffix);
            zipper.close();
        } catch (NoSuchAlgorithmException|NoSuchProviderException|InvalidKeySpecException|IOException|OperatorCreationException ex) {
            // Any checked failure from key generation, encryption, CSR building or writing is
            // rethrown unchecked with the cause attached.
            throw new IllegalArgumentException("failed creating keys and csrs because " + ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Copies the name, replacing characters below 0x20, DEL, double quote and backslash with '_',
     * e.g. a"b becomes a_b; a null name becomes "null" through String.valueOf.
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
     * Accepts any object PEMWriter can encode, here PemObject and PKCS10CertificationRequest, and
     * renders it into memory first; closing the PEMWriter flushes its buffered characters, so
     * toByteArray must come after it. Each call adds exactly one entry and closes it, leaving the
     * zip stream open for the next.
     */
    private void writePemToZip(final Object pemObject, final String entryName, final ZipOutputStream zipper) throws IOException {
        ByteArrayOutputStream outArray = new ByteArrayOutputStream();
        PEMWriter pemWriter = new PEMWriter(new OutputStreamWriter(outArray));
        pemWriter.writeObject(pemObject);
        pemWriter.close();

        zipper.putNextEntry(new ZipEntry(entryName));
        IOUtils.copy(new ByteArrayInputStream(outArray.toByteArray()), zipper);
        zipper.closeEntry();
    }

    /*
        Generate an RSA key pair with bouncycastle and convert it to java.security.KeyPair.
     */
    private KeyPair generateAndConvertRsaKeyPair(long publicExponent, int strength, int certainty) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // Each call seeds its own SecureRandom, so the two pairs generated per request share no
        // randomness state.
        RSAKeyGenerationParameters genParam = new RSAKeyGenerationParameters(BigInteger.valueOf(publicExponent), new SecureRandom(), strength, certainty);
        AsymmetricCipherKeyPairGenerator kpg = new RSAKeyPairGenerator();
        kpg.init(genParam);
        AsymmetricCipherKeyPair kp = kpg.generateKeyPair();

        RSAPrivateCrtKeyParameters rsapckp = (RSAPrivateCrtKeyParameters) kp.getPrivate();
        RSAKeyParameters rsakp = (RSAKeyParameters) kp.getPublic();
        // Requires the BC provider to be registered, otherwise NoSuchProviderException; the
        // private spec carries every CRT value (modulus, both exponents, p, q, DP, DQ, QInv), so
        // the converted key keeps its CRT form.
        KeyFactory fact = KeyFactory.getInstance("RSA", "BC");
        RSAPrivateCrtKeySpec prvKeySpecs = new RSAPrivateCrtKeySpec(rsapckp.getModulus(),
                rsapckp.getPublicExponent(),
                rsapckp.getExponent(),
                rsapckp.getP(),
                rsapckp.getQ(),
                rsapckp.getDP(),
                rsapckp.getDQ(),
                rsapckp.getQInv());
        PrivateKey privateKey = fact.generatePrivate(prvKeySpecs);
        RSAPublicKeySpec pubKeySpecs = new RSAPublicKeySpec(rsakp.getModulus(), rsakp.getExponent());
        PublicKey publicKey = fact.generatePublic(pubKeySpecs);
        return new KeyPair(publicKey, privateKey);
    }
}
