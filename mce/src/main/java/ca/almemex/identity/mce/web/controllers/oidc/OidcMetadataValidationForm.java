/*
 * Binds the multipart form of the metadata validation page: the metadata file, an optional
 * keystore with its password, the signing alias and key password, and whether to sign.
 */
package ca.almemex.identity.mce.web.controllers.oidc;

import org.springframework.web.multipart.MultipartFile;

public class OidcMetadataValidationForm {

	private MultipartFile metadataFile;
	/**
	 * Read only when signFlag is set; an empty upload is reported as an invalid container file.
	 */
	private MultipartFile keyStoreFile;
	private String signingAlias;
	private String keyStorePassword;	
	/**
	 * Password of the private key entry, separate from the keystore password.
	 */
	private String keyPassword;
	private boolean signFlag;
	
	
	public MultipartFile getMetadataFile() {
		return metadataFile;
	}
	public void setMetadataFile(MultipartFile metadataFile) {
		this.metadataFile = metadataFile;
	}
	public MultipartFile getKeyStoreFile() {
		return keyStoreFile;
	}
	public void setKeyStoreFile(MultipartFile keyStoreFile) {
		this.keyStoreFile = keyStoreFile;
	}
	
	public String getSigningAlias() {
		return signingAlias;
	}
	public void setSigningAlias(String signingAlias) {
		this.signingAlias = signingAlias;
	}
	public String getKeyStorePassword() {
		return keyStorePassword;
	}
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}
	public boolean isSignFlag() {
		return signFlag;
	}
	public void setSignFlag(boolean signFlag) {
		this.signFlag = signFlag;
	}
	public String getKeyPassword() {
		return keyPassword;
	}
	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}
	@Override
	public String toString() {
		return "OidcMetadataValidationForm [metadataFile=" + metadataFile + ", keyStoreFile=" + keyStoreFile
				+ ", signingAlias=" + signingAlias + ", signFlag=" + signFlag + "]";
	}

}
