/*
 * Registers the toolkit's metadata validation beans with Spring: a SAML service that skips
 * signature checks on unsigned metadata, a certificate validator that checks certificates on their
 * own, and a CRL service that is handed to the validator.
 */
package ca.almemex.identity.mce.web.config;

import ca.almemex.identity.mce.mdv.ToolkitCertificateValidator;
import ca.almemex.identity.mce.mdv.ToolkitSamlValidationService;
import ca.almemex.identity.mdv.validate.certs.CertValidationService;
import ca.almemex.identity.mdv.validate.certs.CrlValidationService;
import ca.almemex.identity.mdv.validate.certs.CrlValidationServiceImpl;
import ca.almemex.identity.mdv.validate.saml.SamlValidationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ToolkitMdvConfig {
    @Bean public SamlValidationService samlValidationService() {
        return new ToolkitSamlValidationService();
    }

    @Bean public CertValidationService certValidationService() {
        // Because the class is @Configuration, Spring proxies this call, so it returns the shared
        // crlValidationService bean rather than a second instance.
        return new ToolkitCertificateValidator(crlValidationService());
    }

    @Bean public CrlValidationService crlValidationService() {
        return new CrlValidationServiceImpl();
    }
}
