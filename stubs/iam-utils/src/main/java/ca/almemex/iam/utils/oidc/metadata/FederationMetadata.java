/*
 * Stand-in for the maker's iam-utils library, which is not available here: a small working
 * replacement written from its callers in this project.
 */
package ca.almemex.iam.utils.oidc.metadata;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.Date;

import net.minidev.json.JSONObject;

/**
 * A federation entity statement: a JWT whose claims are iss, sub, iat, exp, the public jwks and
 * metadata holding openid_client.
 */
public class FederationMetadata {

    private final SignedJWT jwt;

    private FederationMetadata(SignedJWT jwt) {
        this.jwt = jwt;
    }

    public void sign(JWSSigner signer) throws JOSEException {
        jwt.sign(signer);
    }

    public String serialize() {
        return jwt.serialize();
    }

    public static class Builder {
        private final JWSAlgorithm algorithm;
        private final JWKSet jwkSet;
        private final OIDCClientInformation clientInformation;
        private final String issuer;
        private final String subject;
        private final Date issuedAt;
        private final Date expiration;

        public Builder(JWSAlgorithm algorithm, JWKSet jwkSet, OIDCClientInformation clientInformation,
                String issuer, String subject, Date issuedAt, Date expiration) {
            this.algorithm = algorithm;
            this.jwkSet = jwkSet;
            this.clientInformation = clientInformation;
            this.issuer = issuer;
            this.subject = subject;
            this.issuedAt = issuedAt;
            this.expiration = expiration;
        }

        public FederationMetadata build() {
            JSONObject metadata = new JSONObject();
            metadata.put("openid_client", clientInformation.toJSONObject());
            JWTClaimsSet claims = new JWTClaimsSet.Builder()
                    .issuer(issuer)
                    .subject(subject)
                    .issueTime(issuedAt)
                    .expirationTime(expiration)
                    .claim("jwks", jwkSet.toJSONObject(true))
                    .claim("metadata", metadata)
                    .build();
            return new FederationMetadata(new SignedJWT(new JWSHeader(algorithm), claims));
        }
    }
}
