/*
 * Validates a communication type value, accepting only JMS or WEB.
 */
package com.torrotix.air.validation;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

public class WebJMSValidationRule
extends ValidationRule {

    public WebJMSValidationRule() {
    }
    public void validate(Object value, ValidationRules rules)
            throws ValidationException {
        
        // Null counts as valid, so an absent value passes unchecked.
        if (value == null) {
            return;
        }
        
        String stringValue = value.toString().trim();
        // The comparison ignores case and surrounding spaces, so " web " passes while "HTTP"
        // throws.
        if ( !stringValue.toUpperCase().equals("JMS") && !stringValue.toUpperCase().equals("WEB") ) {
            throw new ValidationException("Communication type must be either JMS or WEB.");
        }
    }
}
