/*
 * Rejects a value whose string form contains a space; null passes.
 */
package com.torrotix.commons.validation.format;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

/**
 * Checks the value for any spaces.
 */
public class NoSpaceValidationRule extends ValidationRule {
    /**
     * @see com.torrotix.commons.validation.ValidationRule#validate(Object, ValidationRules)
     */
    @Override
    public void validate(Object object, ValidationRules rules) throws ValidationException {
        // Only the literal space character is tested, so tabs and other whitespace pass.
        if (object != null && object.toString().contains(" ")) {
            throw new ValidationException("The value must not contain any spaces.");
        }
    }
}
