/*
 * Accepts a null or blank value, or a decimal integer from 0 to 65535 inclusive; anything else
 * fails with ValidationException.
 */
package com.torrotix.commons.validation.format;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

public class SocketPortValidationRule extends ValidationRule {
    /**
     * @see com.torrotix.commons.validation.ValidationRule#validate(Object, ValidationRules)
     */
    public void validate(Object object, ValidationRules rules) throws ValidationException {
        if (object == null || object.toString().trim().length() == 0) {
            return;
        }
        try {
            // The untrimmed text is parsed, so " 80" fails although blank input passes; -1 and
            // 65536 fail the range check.
            int port = Integer.parseInt(object.toString());
            if (port < 0 || port > 65535) {
                // Range failures reuse the parse-failure path so both give the same message.
                throw new NumberFormatException();
            }
        }
        catch (NumberFormatException nfe) {
            throw new ValidationException("Port must be an integer between 0 and 65535.");
        }
    }
}
