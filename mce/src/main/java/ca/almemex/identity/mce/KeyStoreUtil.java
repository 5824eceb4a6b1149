/*
 * Loads key stores, certificates and private keys from streams, file paths and uploaded files, and
 * reads alias and subject-name details out of them. Failures are mostly wrapped in
 * ContainerException, and KeyStoreException for the auto-detecting key store loader. Key stores
 * are built in two steps: the stream is buffered, then loaded by the typed createKeyStore
 * overload. Private keys are read from PEM text with BouncyCastle. The same password string
 * unlocks both legacy OpenSSL-encrypted and PKCS#8-encrypted keys. getCertificate calls
 * getCertificateCN for its log line. escapeCN stands alone and applies RDN escaping rules to a
 * plain string.
 */
package ca.almemex.identity.mce;

import ca.almemex.identity.mce.exceptions.ContainerException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public final class KeyStoreUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreUtil.class.getName());
    /**
     * Key store type names passed to KeyStore.getInstance.
     */
    public static final String PKCS12 = "PKCS12";
    public static final String JKS = "JKS";
	
    private KeyStoreUtil() {
    }
    
    /**
     * Returns a loaded store without the caller naming its type; on total failure only the JKS
     * attempt's cause is kept, and the PKCS12 cause is dropped.
     */
    public static KeyStore createKeyStore(InputStream stream, char[] password) throws KeyStoreException{
    	
    	byte[] content;
    	try {
			// The whole stream is buffered so that each format attempt can read it again from the
			// start through a fresh ByteArrayInputStream.
			content = IOUtils.toByteArray(stream);
		} catch (IOException e1) {
			throw new IllegalArgumentException("invalid keyStore", e1);
		}
    	
    	// Try PKCS12 first, then fall back to JKS
    	try {
			// A null password makes the typed overload throw NullPointerException, which neither
			// catch clause handles, so it reaches the caller without the JKS retry.
			return createKeyStore(PKCS12, new ByteArrayInputStream(content), password);
		} catch (NoSuchAlgorithmException | CertificateException | KeyStoreException
				| IOException e) {
			try {
				return createKeyStore(JKS, new ByteArrayInputStream(content), password);
			} catch (NoSuchAlgorithmException | CertificateException | KeyStoreException
					| IOException e1) {
				throw new KeyStoreException("Could not create keystore from file", e1);
			}
		}
    }
    
    public static KeyStore createKeyStore(String type, InputStream stream, char[] password)
            throws NoSuchAlgorithmException, CertificateException,
                   IOException, KeyStoreException {
    	
    	LOGGER.info("Convert a stream into a keystore of type  " + type);
    	
        if (stream == null) {
            throw new NullPointerException("stream");
        }
        if (password == null) {
            throw new NullPointerException("password");
        }
        KeyStore keyStore = KeyStore.getInstance(type);
        keyStore.load(stream, password);
        return keyStore;
    }
	/**
	 * Matches the alias case-insensitively, but returns the spelling stored in the key store, and
	 * only if that entry holds a private or secret key. Returns the first match in the store's
	 * enumeration order, or null if there is none.
	 */
	public static String getKeyAlias(KeyStore keyStore, String key) throws KeyStoreException {
        if (keyStore == null) {
            throw new NullPointerException("keyStore cannot be null.");
        }
        Enumeration<String> keyAliases = keyStore.aliases();
        while (keyAliases.hasMoreElements()) {
            String alias = keyAliases.nextElement();
            if (key.compareToIgnoreCase(alias) == 0 && keyStore.isKeyEntry(alias)) {
                return alias;
            }
        }
        return null;
    }
    /**
     * Takes the first key entry in enumeration order, so a store with several keys yields
     * whichever the store lists first; null when no key entry exists.
     */
    public static String getKeyAlias(KeyStore keyStore) throws KeyStoreException {
        if (keyStore == null) {
            throw new NullPointerException("keyStore cannot be null.");
        }
        Enumeration<String> keyAliases = keyStore.aliases();
        while (keyAliases.hasMoreElements()) {
            String alias = keyAliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                return alias;
            }
        }
        return null;
    }

    /**
     * Only certificate-only entries count; a key entry's own certificate chain never matches. Null
     * when the store has none.
     */
    public static String getCertAlias(KeyStore keyStore) throws KeyStoreException {
        if (keyStore == null) {
            throw new NullPointerException("keyStore cannot be null.");
        }
        Enumeration<String> certAliases = keyStore.aliases();
        while (certAliases.hasMoreElements()) {
            String alias = certAliases.nextElement();
            if (keyStore.isCertificateEntry(alias)) {
                return alias;
            }
        }
        return null;
    }
    
    /**
     * Reads exactly one X.509 certificate, DER or PEM, from the file; a missing file and a bad
     * encoding both surface as the same ContainerException.
     */
    public static X509Certificate getCACertificate(String filepath)
    		throws ContainerException {
    	
    	CertificateFactory certFactory = null;
        X509Certificate CAcertificate = null;
        try (FileInputStream CACertStream = new FileInputStream(new File(filepath))) {
        	certFactory = CertificateFactory.getInstance("X.509"); 
    		CAcertificate = (X509Certificate) certFactory.generateCertificate(CACertStream);
    		LOGGER.info("CA Cert details..");
    		LOGGER.info(CAcertificate.toString());
    		return CAcertificate;
        } catch (IOException | CertificateException e) {
            throw new ContainerException("Unable to find or read server certificate file.", e);
        }
    	
    }
    
    /**
     * Decodes the first PEM object of the upload into a private key. keyPass must be non-null even
     * for unencrypted keys, because both decryptor builders call toCharArray on it before the
     * object type is known.
     */
    public static PrivateKey getPrivateKey(
    		MultipartFile privateKeyAtt
    		, String keyPass
    		) throws ContainerException{
    	
    	int sizeofKeyBytes = (int)privateKeyAtt.getSize();
    	byte[] encodedKey = new byte[sizeofKeyBytes];
        
    	try {
			encodedKey = privateKeyAtt.getBytes();
		} catch (IOException e) {
			throw new ContainerException("Unable to access the file.", e);
		}
        
        LOGGER.info("uploaded file size: " + sizeofKeyBytes);
        
        InputStream is = new ByteArrayInputStream(encodedKey);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        
        Object object = null;
        PEMDecryptorProvider decProv = null;
        InputDecryptorProvider decProvInput = null;
        try ( PEMParser pemParser = new PEMParser(reader)){
        	
        	object = pemParser.readObject();
        	
        	// The decryptors are only built here; a wrong password shows up later, when a branch
        	// below decrypts.
        	decProv = new JcePEMDecryptorProviderBuilder().build(keyPass.toCharArray());
        	
        	decProvInput = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(keyPass.toCharArray());
			
		} catch (IOException e) {
			throw new ContainerException("Unable to access the file.", e);
		} catch (OperatorCreationException e) {
			throw new ContainerException("Unable to generate decryptor.", e);
		}
        
        // Selecting the provider by name requires a JCA provider registered as BC when the key is
        // converted.
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
        
        PrivateKeyInfo keyInfo = null;
        KeyPair kp = null;
        PrivateKey privateKey = null;
        
    	    	
        // Legacy OpenSSL-style encrypted key pair, decrypted with the PEM decryptor built above.
        if (object instanceof PEMEncryptedKeyPair) {
        	
        	LOGGER.info("PEMEncryptedKeyPair type");
        	
        	try {
				kp = converter.getKeyPair(((PEMEncryptedKeyPair)object).decryptKeyPair(decProv));
				privateKey = kp.getPrivate();
			} catch (IOException e) {
				throw new ContainerException("Unable to decrypt the key file, ensure that the key password is correct.", e);
			}

        }
        else if (object instanceof PKCS8EncryptedPrivateKeyInfo){
        	
        	LOGGER.info("PKCS8EncryptedPrivateKeyInfo type");
        	
        	PKCS8EncryptedPrivateKeyInfo pkcs8info = (PKCS8EncryptedPrivateKeyInfo)object;
        	        	
        	try {
				keyInfo = pkcs8info.decryptPrivateKeyInfo(decProvInput);
				privateKey = converter.getPrivateKey(keyInfo);
			} catch (PKCSException | PEMException e) {
				throw new ContainerException("Unable to decrypt the key file, ensure that the key password is correct.", e);
			}
        	
        } else if (object instanceof PEMKeyPair){
        	
        	LOGGER.info("PrivateKeyInfo type");
        	
			try {
				kp = converter.getKeyPair((PEMKeyPair)object);
			} catch (PEMException e) {
				throw new ContainerException("Unable to decrypt the key file, ensure that the key password is correct.", e);
			}
			
			privateKey = kp.getPrivate();
        	
        } else {
        	throw new ContainerException("Unable to decrypt the key file, ensure that the format is correct!");
        }
        
        if (privateKey != null){
        	LOGGER.debug("private key...");
        	LOGGER.debug(privateKey.getAlgorithm());
        } else {
        	LOGGER.warn("Private key is not obtained!");
        }
    	
		return privateKey;
    }
    
    /**
     * Expects the subject to hold at least one CN; when CN occurs more than once, the first RDN
     * and its first value are used, and the value is turned into a string by IETFUtils.
     */
    public static String getCertificateCN(X509Certificate certificate) throws ContainerException {
        
    	String subjectCN = null;
    	
        try {
        	
            final X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
            final RDN cn = x500name.getRDNs(BCStyle.CN)[0];
            subjectCN = IETFUtils.valueToString(cn.getFirst().getValue());
            
        } catch (CertificateEncodingException e1) {

            throw new ContainerException("Certificate structure is not valid", e1);
        }
               
        return subjectCN;
    }
    
    // Escapes the special characters and leading/trailing spaces of an RDN value
    public static String escapeCN(String CN) {
	     StringBuffer vBuf = new StringBuffer();
	     int start = 0, end = 0;
	     String v = CN;
	     if(v.length() > 0 && v.charAt(0) == '#')
	         vBuf.append("\\" + v);
	     else
	        vBuf.append(v);
	     end = vBuf.length();
	     int index = 0;
	    // Skips the "\#" pair so that the backslash just added for '#' is not escaped a second
	    // time.
	    if(vBuf.length() >= 2 && 
	        vBuf.charAt(0) == '\\' && vBuf.charAt(1) == '#') 
	         index += 2;
	    while(index != end) {
	         if((vBuf.charAt(index) == ',')
	             || (vBuf.charAt(index) == '"')
	             || (vBuf.charAt(index) == '\\')
	             || (vBuf.charAt(index) == '+')
	             || (vBuf.charAt(index) == '=')
	             || (vBuf.charAt(index) == '<')
	             || (vBuf.charAt(index) == '>')
	             || (vBuf.charAt(index) == ';') ) {
	            vBuf.insert(index, "\\");
	            // Moves past the inserted backslash, and end grows with the buffer, so the loop
	            // still stops at the real end.
	            index++; end++;
	         }
	         index++;
	    }
	    if(vBuf.length() > 0) {
	         start = 0;
	         while((vBuf.length() > start)
	             && (vBuf.charAt(start) == ' ')) {
	             vBuf.insert(start, "\\");
	             // Steps over both the new backslash and the space it escapes, so that "  a"
	             // becomes "\ \ a".
	             start += 2;
	         }
	    }
	    end = vBuf.length();
	    // Walks backwards from the end. After an insert at end, the position one earlier is the
	    // previous character, so each run of trailing spaces is escaped one by one until a
	    // non-space is found.
	    while((--end >= 0) && (vBuf.charAt(end) == ' ')) {
	     	vBuf.insert(end, '\\');
	    }
	     return vBuf.toString();
    }

	/**
	 * Parses an uploaded DER or PEM certificate, logs its CN, and rejects it unless it is valid at
	 * the current time.
	 */
	public static X509Certificate getCertificate(
			MultipartFile certificateAtt
			) throws ContainerException {
		
		X509Certificate certificate = null;
    	try {
    		
	    	ByteArrayInputStream certStream = new ByteArrayInputStream(certificateAtt.getBytes());
	    	
	    	CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate) certFactory.generateCertificate(certStream);
			
			LOGGER.info("Obtained key and cert for " + getCertificateCN(certificate));
			
        	certificate.checkValidity(new Date());

		} catch (IOException e) {
			throw new ContainerException("Reading for certificate failed", e);
		} catch (CertificateExpiredException e) {
			throw new ContainerException("The given certificcate is expired.", e);
		} catch (CertificateException e) {
			throw new ContainerException("Unable to use the certificate."
					+ "Please ensure the certificate file is a proper DER-encoded or PEM-encoded file."
					, e);
		} 

		
		return certificate;
		
	}
}
