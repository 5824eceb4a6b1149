package ca.almemex.identity.mdv.validate.saml;

/**
 * This is a mutable holder of three flags that is passed to validateCerts and
 * validateForeignCerts. What each flag enforces is decided by the implementation of those methods.
 */
public class CertValidationRules {

	private boolean verifyDifferent;
	private boolean verifySeparate;
	private boolean verifyUse;

	public CertValidationRules(boolean verifyDifferent,
			boolean verifySeparate, boolean verifyUse) {
		super();
		this.verifyDifferent = verifyDifferent;
		this.verifySeparate = verifySeparate;
		this.verifyUse = verifyUse;
	}
	/**
	 * @return the verifyDifferent
	 */
	public boolean isVerifyDifferent() {
		return verifyDifferent;
	}
	/**
	 * @param verifyDifferent the verifyDifferent to set
	 */
	public void setVerifyDifferent(boolean verifyDifferent) {
		this.verifyDifferent = verifyDifferent;
	}
	/**
	 * @return the verifySeparate
	 */
	public boolean isVerifySeparate() {
		return verifySeparate;
	}
	/**
	 * @param verifySeparate the verifySeparate to set
	 */
	public void setVerifySeparate(boolean verifySeparate) {
		this.verifySeparate = verifySeparate;
	}
	/**
	 * @return the verifyUse
	 */
	public boolean isVerifyUse() {
		return verifyUse;
	}
	/**
	 * @param verifyUse the verifyUse to set
	 */
	public void setVerifyUse(boolean verifyUse) {
		this.verifyUse = verifyUse;
	}
	
	
}
