/*
 * Registers one NsMetadataValidatorImpl as a Spring bean and loads ns-validator.properties from
 * the classpath, if present, into the environment.
 */
package ca.almemex.identity.mce.web.config;

import ca.almemex.identity.mdv.validate.ns.NsMetadataValidatorImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Startup continues even when the properties file is missing, because ignoreResourceNotFound is
 * set.
 */
@Configuration
@PropertySource(value = {"classpath:ns-validator.properties"}, ignoreResourceNotFound = true)
public class NsMdvConfig {

    // Exposed as the bean named nsMetadataValidator, created once per context by default.
    @Bean
    public NsMetadataValidatorImpl nsMetadataValidator() {
        return new NsMetadataValidatorImpl();
    }

}
