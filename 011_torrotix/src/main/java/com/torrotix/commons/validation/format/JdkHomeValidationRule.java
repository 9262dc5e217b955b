/*
 * Accepts a null or blank value, or a directory holding lib/tools.jar or lib/dt.jar, as a JDK
 * home; any other value throws ValidationException.
 */
package com.torrotix.commons.validation.format;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

import java.io.File;

public class JdkHomeValidationRule extends ValidationRule {
    /**
     * @see com.torrotix.commons.validation.ValidationRule#validate(Object, ValidationRules)
     */
    public void validate(Object object, ValidationRules rules) throws ValidationException {
        if (object == null || object.toString().trim().length() == 0) {
            return;
        }
        String home = object.toString();
        File toolsJar = new File(home, "lib/tools.jar");

        // dt.jar is looked at only when tools.jar is absent; either one alone is enough.
        if (!toolsJar.exists()) {
            File dtJar = new File(home, "lib/dt.jar");
            if (!dtJar.exists()) {
                throw new ValidationException("Value must point to a valid JDK installation");
            }
        }
    }
}
