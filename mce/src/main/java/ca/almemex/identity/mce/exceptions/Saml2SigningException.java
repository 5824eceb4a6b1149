/*
 * Checked exception with no state of its own; each of its five constructors passes the message,
 * the cause and, in the four-argument form, the suppression and stack-trace flags straight to
 * Exception, so callers must catch or declare it.
 */
package ca.almemex.identity.mce.exceptions;

public class Saml2SigningException extends Exception {
    private static final long serialVersionUID = 1L;

    public Saml2SigningException() {
        super();
    }

    public Saml2SigningException(String message) {
        super(message);
    }

    public Saml2SigningException(Throwable cause) {
        super(cause);
    }

    public Saml2SigningException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passing false for writableStackTrace means no stack trace is filled in, and false for
     * enableSuppression makes addSuppressed have no effect.
     */
    public Saml2SigningException(String message,
                                 Throwable cause,
                                 boolean enableSuppression,
                                 boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
