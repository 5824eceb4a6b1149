package org.opensaml.saml2.core.validator;

import org.opensaml.saml2.core.ChangeSubjectType;
import org.opensaml.xml.validation.ValidationException;
import org.opensaml.xml.validation.Validator;

/**
 * A validator for {@link org.opensaml.saml2.core.ChangeSubjectType}s.
 */
public class ChangeSubjectTypeValidator implements Validator<ChangeSubjectType> {

    /**
     * Checks that exactly one subject identifier is present.
     * 
     * @param changeSubjectType the ChangeSubjectType to validate
     * 
     * @throws ValidationException thrown if not exactly one of NameID, EncryptedID and BaseID is set
     */
    public void validate(ChangeSubjectType changeSubjectType) throws ValidationException {
        // The order of these checks does not matter, because only the total is tested.
        int subjectTypes = 0;
        if (changeSubjectType.getEncryptedID() != null) {
            subjectTypes++;
        }
        if (changeSubjectType.getBaseID() != null) {
            subjectTypes++;
        }
        if (changeSubjectType.getNameID() != null) {
            subjectTypes++;
        }
        // A count of zero fails as well as two or more. For example, NameID plus EncryptedID gives
        // 2 and throws.
        if (subjectTypes != 1) {
            throw new ValidationException("There must be exactly 1 of [NameID, EncryptedID, BaseID]");
        }
    }
}
