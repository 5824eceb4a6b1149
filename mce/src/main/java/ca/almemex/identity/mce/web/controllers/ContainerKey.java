/*
 * Holds, in final fields, a certificate, its private key, the password protecting the key inside a
 * keystore, the certificate's CN and the alias to store it under. CreateContainerController builds
 * one per uploaded key pair and reads it back when writing keystore entries.
 */
package ca.almemex.identity.mce.web.controllers;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class ContainerKey {
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    /**
     * The same password used to read the uploaded key is reused as the entry password inside the
     * container.
     */
    private final String password;
    private final String cn;
    private final String alias;
    public ContainerKey(X509Certificate certificate,
                         PrivateKey privateKey,
                         String password,
                         String cn,
                         String alias) {

        this.certificate = certificate;
        this.privateKey = privateKey;
        this.password = password;
        this.cn = cn;
        this.alias = alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getPassword() {
        return password;
    }

    public String getCn() {
        return cn;
    }

    public String getAlias() {
        return alias;
    }
}
