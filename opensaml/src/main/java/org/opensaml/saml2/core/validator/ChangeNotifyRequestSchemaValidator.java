/*
 * Checks a change-notify request after the inherited request checks pass. A protocol is required,
 * and exactly one of the three subject lists must be non-empty.
 */
package org.opensaml.saml2.core.validator;

import org.opensaml.saml2.core.ChangeNotifyRequest;
import org.opensaml.xml.validation.ValidationException;

/**
 * Schema validator for {@link org.opensaml.saml2.core.ChangeNotifyRequest}s.
 */
public class ChangeNotifyRequestSchemaValidator extends RequestAbstractTypeSchemaValidator<ChangeNotifyRequest> {

    /**
     * {@inheritDoc}
     */
    public void validate(ChangeNotifyRequest changeNotifyRequest) throws ValidationException {
        // Runs the base request checks first, so their failures are reported before any of the
        // checks below.
        super.validate(changeNotifyRequest);

        if (changeNotifyRequest.getProtocol() == null) {
            throw new ValidationException("Protocol is required");
        }

        // Counts how many of the three lists have entries. Both NewSubjects and RetireSubjects
        // filled gives 2 and fails, and all three empty gives 0 and also fails. Only a count of
        // exactly 1 passes.
        int subjectTypes = 0;
        if (!changeNotifyRequest.getModifySubjects().isEmpty()) {
            subjectTypes++;
        }
        if (!changeNotifyRequest.getNewSubjects().isEmpty()) {
            subjectTypes++;
        }
        if (!changeNotifyRequest.getRetireSubjects().isEmpty()) {
            subjectTypes++;
        }
        if (subjectTypes != 1) {
            throw new ValidationException("There must be exactly 1 of [NewSubjects, ModifySubjects, RetireSubjects]");
        }
    }
}
