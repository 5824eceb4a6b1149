/*
 * Registers the OidcValidationService bean that AbstractOidcMetadataValidator receives through
 * @Autowired, backed by OidcValidationServiceImpl.
 */
package ca.almemex.identity.mdv.validate.oidc;

import ca.almemex.iam.utils.oidc.metadata.OidcValidationService;
import ca.almemex.iam.utils.oidc.metadata.OidcValidationServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OidcValidationConfiguration {

    @Bean
    public OidcValidationService oidcValidationService() {
        return new OidcValidationServiceImpl();
    }

}
