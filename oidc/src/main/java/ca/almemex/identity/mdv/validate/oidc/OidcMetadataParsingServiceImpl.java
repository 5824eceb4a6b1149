/*
 * Turns an uploaded stream into OidcMetadata by reading it whole as UTF-8 text, first trying it as
 * a signed JWT and falling back to plain JSON. For a JWT, the "metadata" claim becomes the
 * metadata object and the JWT is kept for the later signature check. For JSON, the object is used
 * as is, or is unwrapped from a top-level "metadata" key. Every read or parse failure is raised as
 * a MetadataValidationException with a single message.
 */
package ca.almemex.identity.mdv.validate.oidc;

import ca.almemex.identity.mdv.validate.MetadataValidationException;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import net.minidev.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OidcMetadataParsingServiceImpl implements OidcMetadataParsingService {

    private static final Logger LOG = LoggerFactory.getLogger(OidcMetadataParsingServiceImpl.class);

    private static final String METADATA_FIELD = "metadata";

    @Override
    public OidcMetadata parseMetadataStream(InputStream metadataStream) throws MetadataValidationException {
        String stringToken = null;
        try {
            stringToken = parseString(metadataStream);
        } catch (IOException e) {
            throw new MetadataValidationException("Unable to read metadata from file");
        }

        // Is it a JWT?
        SignedJWT jwt;
        JSONObject metadataObject = null;

        LOG.info("Parsing JWT");
        try {
            // Any text that does not parse as a signed JWT, JSON included, leaves jwt null, which
            // selects the JSON branch below.
            jwt = SignedJWT.parse(stringToken);
        } catch (ParseException e) {
            jwt = null;
        }

        // If it is not, parse it as plain JSON
        if (jwt == null) {
            try {
                metadataObject = JSONObjectUtils.parse(stringToken);
                // E.g. {"metadata": {"openid_client": {...}}} yields the inner object; a
                // "metadata" value that is not an object fails as a parse error.
                if (metadataObject.containsKey(METADATA_FIELD)) {
                    metadataObject = JSONObjectUtils.getJSONObject(metadataObject, METADATA_FIELD);
                }
            } catch (ParseException e) {
                throw new MetadataValidationException("Unable to parse a metadata object");
            }
        } else {
            JWTClaimsSet claims = null;
            try {
                claims = jwt.getJWTClaimsSet();
            } catch (ParseException e) {
                throw new MetadataValidationException("Unable to parse a metadata object");
            }
            try {
                // A JWT without a "metadata" object claim is rejected, whereas for JSON input the
                // wrapper is optional.
                if (claims.getJSONObjectClaim(METADATA_FIELD) == null) {
                    throw new MetadataValidationException("JWT is missing required Entity Statement field " +
                            "\"metadata\"");
                } else {
                    metadataObject = claims.getJSONObjectClaim(METADATA_FIELD);
                }
            } catch (ParseException e) {
                throw new MetadataValidationException("Unable to read \"metadata\" field from JWT");
            }
        }

        return new OidcMetadata(jwt, metadataObject);
    }

    private String parseString(InputStream metadata) throws IOException {
        byte[] bytes = IOUtils.toByteArray(metadata);
        // An empty stream is reported as a read failure and gets the same message as an I/O error.
        if (bytes == null || bytes.length == 0) {
            throw new IOException("Unable to read from input stream");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
