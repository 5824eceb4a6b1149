package ca.almemex.identity.mdv.validate.ns;

import ca.almemex.identity.mdv.validate.certs.TestPki;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The library wired as the README shows a caller doing it, with the test CA in the PE directory
 * of ns-validator.properties and the CRLs served on 127.0.0.1. Built once for all tests.
 */
public final class NsValidators {

    public static final TestPki PKI;

    public static final AnnotationConfigApplicationContext CONTEXT;

    static {
        try {
            PKI = new TestPki("CN=NS Test CA,O=Almemex,C=CA");
            File pe = new File("target/cacerts/pe");
            FileUtils.deleteDirectory(pe.getParentFile());
            FileUtils.writeStringToFile(new File(pe, "ca.pem"), TestPki.pem(PKI.caCert), StandardCharsets.US_ASCII);
            System.setProperty("com.sun.security.enableCRLDP", "true");
            CONTEXT = new AnnotationConfigApplicationContext("ca.almemex.identity.mdv.validate");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private NsValidators() {
    }
}
