/*
 * Makes OpenSAML's global Configuration able to build, unmarshal and schema-check the Change
 * Notification elements. It does this by loading one extra object-provider resource on top of the
 * default set and then adding validators to an existing suite. The step order matters, because the
 * suite looked up here comes from the default configuration loaded first.
 */
package org.opensaml;

import javax.xml.namespace.QName;

import org.opensaml.saml2.core.ChangeNotifyRequest;
import org.opensaml.saml2.core.ChangeNotifyResponse;
import org.opensaml.saml2.core.ModifySubject;
import org.opensaml.saml2.core.NewSubject;
import org.opensaml.saml2.core.RetireSubject;
import org.opensaml.saml2.core.validator.ChangeNotifyRequestSchemaValidator;
import org.opensaml.saml2.core.validator.ChangeNotifyResponseSchemaValidator;
import org.opensaml.saml2.core.validator.ChangeSubjectTypeValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.validation.ValidatorSuite;

/**
 * Runs OpenSAML's default bootstrap, then registers the SAML 2.0 Change Notification objects and
 * adds their validators to the SAML 2.0 schema validator suite. Later calls do nothing.
 */
public class ChangeNotifyBootstrap extends DefaultBootstrap {

    /**
     * A classpath resource, handed to initializeXMLTooling to register builders, marshallers and
     * unmarshallers for the new elements.
     */
    private static final String CHANGE_NOTIFY_CONFIG = "/saml2-change-notify-config.xml";

    private static final String SAML2_SCHEMA_VALIDATOR_SUITE = "saml2-core-schema-validator";

    /**
     * Read and written only inside the synchronized static method, so concurrent callers cannot
     * bootstrap twice.
     */
    private static boolean initialized;

    protected ChangeNotifyBootstrap() {
    }

    public static synchronized void bootstrap() throws ConfigurationException {
        if (initialized) {
            return;
        }
        DefaultBootstrap.bootstrap();
        initializeXMLTooling(new String[] {CHANGE_NOTIFY_CONFIG});

        ValidatorSuite schemaValidators = Configuration.getValidatorSuite(SAML2_SCHEMA_VALIDATOR_SUITE);
        schemaValidators.registerValidator(ChangeNotifyRequest.DEFAULT_ELEMENT_NAME, new ChangeNotifyRequestSchemaValidator());
        schemaValidators.registerValidator(ChangeNotifyResponse.DEFAULT_ELEMENT_NAME, new ChangeNotifyResponseSchemaValidator());
        // One stateless validator instance is shared by the three subject element names.
        ChangeSubjectTypeValidator subjectValidator = new ChangeSubjectTypeValidator();
        for (QName subject : new QName[] {NewSubject.DEFAULT_ELEMENT_NAME, ModifySubject.DEFAULT_ELEMENT_NAME,
                RetireSubject.DEFAULT_ELEMENT_NAME}) {
            schemaValidators.registerValidator(subject, subjectValidator);
        }
        // Set only after every step succeeds. If any step throws, the next call runs the whole
        // sequence again, including the default bootstrap.
        initialized = true;
    }
}
