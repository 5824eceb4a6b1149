package ca.almemex.identity.mdv.validate.oidc;

import ca.almemex.identity.mdv.validate.MetadataValidationException;

import java.io.InputStream;

/**
 * Parses OIDC metadata from input streams.
 */
public interface OidcMetadataParsingService {

    /**
     * Parses metadata from a stream.
     * @param metadataStream The stream to parse from.
     * @return The parsed OIDC metadata, with its signed JWT if the input was one.
     * @throws MetadataValidationException On failure.
     */
    OidcMetadata parseMetadataStream(InputStream metadataStream) throws MetadataValidationException;

}
