package ca.almemex.identity.mce.web.config;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Application-wide settings and the static handle on the running context, set by App.main.
 */
public class AppConfig {
    /**
     * RSA modulus size, in bits, of the generated signing and encryption keys.
     */
    public static final int KEY_SIZE = 2048;

    public static ConfigurableApplicationContext appContext;

    private AppConfig() {
    }
}
