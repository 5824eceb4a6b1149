/*
 * Checks a change-notify response after the inherited status-response checks pass. It allows at
 * most one of the three subject lists to be non-empty.
 */
package org.opensaml.saml2.core.validator;

import org.opensaml.saml2.core.ChangeNotifyResponse;
import org.opensaml.xml.validation.ValidationException;

/**
 * Schema validator for {@link org.opensaml.saml2.core.ChangeNotifyResponse}s.
 */
public class ChangeNotifyResponseSchemaValidator extends StatusResponseTypeSchemaValidator<ChangeNotifyResponse> {

    /**
     * {@inheritDoc}
     */
    public void validate(ChangeNotifyResponse changeNotifyResponse) throws ValidationException {
        super.validate(changeNotifyResponse);

        // Counts how many of the three lists have entries. Unlike the request check, a count of 0
        // passes here, so a response with no subjects is valid. A count of 2 or 3 throws.
        int subjectTypes = 0;
        if (!changeNotifyResponse.getModifySubjects().isEmpty()) {
            subjectTypes++;
        }
        if (!changeNotifyResponse.getNewSubjects().isEmpty()) {
            subjectTypes++;
        }
        if (!changeNotifyResponse.getRetireSubjects().isEmpty()) {
            subjectTypes++;
        }
        if (subjectTypes > 1) {
            throw new ValidationException(
                    "There may not be more than 1 of [NewSubjects, ModifySubjects, RetireSubjects]");
        }
    }
}
