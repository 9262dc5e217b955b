/*
 * Accepts null, blank, or one of y, n, yes and no in any letter case; anything else throws
 * ValidationException.
 */
package com.torrotix.commons.validation.format;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

public class YesNoValidationRule extends ValidationRule {
    /**
     * @see com.torrotix.commons.validation.ValidationRule#validate(Object, ValidationRules)
     */
    public void validate(Object object, ValidationRules rules) throws ValidationException {
        if (object == null || object.toString().trim().length() == 0) {
            return;
        }

        String text = object.toString();
        // The comparison uses the untrimmed text, so " yes" is rejected.
        if (!"N".equalsIgnoreCase(text) && !"Y".equalsIgnoreCase(text)
                && !"NO".equalsIgnoreCase(text) && !"YES".equalsIgnoreCase(text)) {
            throw new ValidationException("Value must be [y,n,yes,no].  Case is ignored.");
        }
    }
}
