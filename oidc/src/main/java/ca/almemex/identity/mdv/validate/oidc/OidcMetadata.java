/*
 * Holds the parsed metadata JSON object together with the signed JWT it came from, if there was
 * one. A null JWT marks plain-JSON input; isJwt and isUnsigned give opposite answers for it, and
 * the validator treats it as unsigned.
 */
package ca.almemex.identity.mdv.validate.oidc;

import com.nimbusds.jwt.SignedJWT;

import net.minidev.json.JSONObject;

/**
 * Wrapper for an OIDC metadata file, parsed.
 */
public class OidcMetadata {

    private SignedJWT signedJwt;

    /**
     * For JWT input this is the "metadata" claim, not the whole claims set.
     */
    private JSONObject metadataObject;

    public OidcMetadata(JSONObject metadataObject) {
        this(null, metadataObject);
    }

    public OidcMetadata(SignedJWT signedJwt, JSONObject metadataObject) {
        this.signedJwt = signedJwt;
        this.metadataObject = metadataObject;
    }

    public SignedJWT getSignedJwt() {
        return signedJwt;
    }

    public void setSignedJwt(SignedJWT signedJwt) {
        this.signedJwt = signedJwt;
    }

    public JSONObject getMetadataObject() {
        return metadataObject;
    }

    public void setMetadataObject(JSONObject metadataObject) {
        this.metadataObject = metadataObject;
    }

    public boolean isJwt() {
        return signedJwt != null;
    }

    public boolean isUnsigned() {
        return signedJwt == null;
    }
}
