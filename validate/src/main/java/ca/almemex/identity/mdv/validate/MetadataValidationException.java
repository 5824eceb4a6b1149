/*
 * Checked exception that carries validation messages; the single-message constructor wraps its
 * message in an immutable one-element list, while the list constructor keeps the given list as is.
 */
package ca.almemex.identity.mdv.validate;

import java.util.Collections;
import java.util.List;

public class MetadataValidationException extends Exception {
    private static final long serialVersionUID = -973381049234551652L;

    private final List<String> errors;

    public MetadataValidationException(String error) {
        this.errors = Collections.singletonList(error);
    }

    public MetadataValidationException(List<String> errors) {
        this.errors = errors;
    }

    public List<String> getErrors() {
        return this.errors;
    }
}
