package com.torrotix.commons.validation.format;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

/**
 * Validates y/n and yes/no with lower or upper case.  Also valid are true/false.
 * Null or blank values are accepted.
 */
public class YesNoValidationRule extends ValidationRule {

    /* (non-Javadoc)
     * @see com.torrotix.commons.validation.ValidationRule#validate(java.lang.Object, com.torrotix.commons.validation.ValidationRules)
     */
    @Override
    public void validate(Object object, ValidationRules rules) throws ValidationException {
        // Null, empty or whitespace-only values count as valid and skip the match.
        if (object == null || object.toString().trim().length() == 0) {
            return;
        }

        // The value is not trimmed here, so padded input such as " yes " passes the blank check
        // but fails the match below.
        String valueStr = object.toString();

        // Only these six words are accepted, in any case.
        if (!(   valueStr.equalsIgnoreCase("n")
              || valueStr.equalsIgnoreCase("y")
              || valueStr.equalsIgnoreCase("no")
              || valueStr.equalsIgnoreCase("yes")
              || valueStr.equalsIgnoreCase("true")
              || valueStr.equalsIgnoreCase("false"))) {
            throw new ValidationException("Value must be [y,n,yes,no,true,false].  Case is ignored.");
        }
    }
}
