package ca.almemex.identity.mce.exceptions;

/**
 * Checked exception for failures while reading keys and certificates or building a key container.
 */
public class ContainerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ContainerException(String message) {
        super(message);
    }

    public ContainerException(String message, Throwable cause) {
        super(message, cause);
    }
}
