/*
 * Rejects a null value or one whose string form is empty or whitespace-only by throwing
 * ValidationException; every other value passes.
 */
package com.torrotix.commons.validation.format;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

public class RequiredValueValidationRule extends ValidationRule {
    /**
     * @see com.torrotix.commons.validation.ValidationRule#validate(Object, ValidationRules)
     */
    public void validate(Object object, ValidationRules rules) throws ValidationException {
        if (object == null || object.toString().trim().length() == 0) {
            throw new ValidationException("Value is required.");
        }
    }
}
