/*
 * Spring component bound to properties under the toolkit.certificate.generation prefix; its one
 * setting, baseDn, is filled through the setter and stays null when unset.
 */
package ca.almemex.identity.mce.web.controllers;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("toolkit.certificate.generation")
public class CertificateGenerationProperties {
    private String baseDn;

    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }
}
