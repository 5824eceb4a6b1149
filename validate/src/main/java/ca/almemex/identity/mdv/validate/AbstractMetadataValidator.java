/*
 * Template for metadata validators. The public validate checks its inputs, starts a
 * subclass-specific result builder, attaches the ticket key and link, wraps the bytes in a stream
 * and passes everything to the subclass's protected validate, which returns the finished result.
 * The helper methods log each error or warning through the subclass logger and then record it on a
 * builder or in a caller-supplied collection.
 */
package ca.almemex.identity.mdv.validate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;

import org.slf4j.Logger;
import org.springframework.util.Assert;

import ca.almemex.identity.mdv.validate.ValidationResult.Builder;

public abstract class AbstractMetadataValidator<T extends Builder> implements MetadataValidator {
    public ValidationResult validate(String filename, byte[] metadata, ClientEnvironment environment, String user, String jiraKey, String jiraLink) {
        // Spring's Assert throws IllegalArgumentException on failure, so a null payload, an
        // unsupported filename or a null environment ends the call before any builder exists.
        Assert.notNull(metadata, "Metadata must not be null");
        Assert.isTrue(this.fileSupported(filename), "Filetype is not supported");
        Assert.notNull(environment, "Environment must not be null");

        T resultBuilder = this.startResultBuilder(this.getClientProject(), environment.toString(), filename, metadata, user);

        // Key and link are only set as a pair; if either is null, both stay null on the builder.
        if(jiraKey != null && jiraLink != null) {
            resultBuilder.setJiraKeyAndLink(jiraKey, jiraLink);
        }

        // The stream reads the same array that the builder keeps as the result's data.
        InputStream metadataStream = new ByteArrayInputStream(metadata);

        return this.validate(resultBuilder, metadataStream, environment, filename);
    }

    protected abstract T startResultBuilder(String client, String environment, String filename, byte[] data, String user);

    protected abstract ValidationResult validate(T resultBuilder, InputStream metadataStream, ClientEnvironment environment, String filename);

    protected abstract Logger logger();

    protected void error(String error, Builder builder) {
        this.logger().error("Validation error: {}", error);

        builder.addError(error);
    }

    /**
     * Collects into the caller's collection instead of a builder, for example to gather messages
     * before handing them to addErrors or to a MetadataValidationException.
     */
    protected void error(String error, Collection<String> errors) {
        this.logger().error("Validation error: {}", error);

        errors.add(error);
    }

    protected void warning(String warning, Builder builder) {
        this.logger().warn("Validation warning: {}", warning);

        builder.addWarning(warning);
    }

    protected void warning(String warning, Collection<String> warnings) {
        this.logger().warn("Validation warning: {}", warning);

        warnings.add(warning);
    }

    /**
     * The added error makes the error list non-empty, so the built result reports status "fail".
     */
    protected ValidationResult exceptionResult(String error, Builder builder) {
        this.logger().error("Validation exception: {}", error);

        return builder.addError(error).build();
    }
}
