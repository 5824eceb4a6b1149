/*
 * Stand-in for the maker's iam-utils library, which is not available here: a small working
 * replacement written from its callers in this project.
 */
package ca.almemex.iam.utils.oidc.metadata;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import net.minidev.json.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * Reads a JSON object from a file's stream.
 */
public final class JsonObjectFileUtils {

    private JsonObjectFileUtils() {
    }

    public static JSONObject toJson(InputStream in) throws IOException, ParseException {
        return JSONObjectUtils.parse(IOUtils.toString(in, StandardCharsets.UTF_8));
    }
}
