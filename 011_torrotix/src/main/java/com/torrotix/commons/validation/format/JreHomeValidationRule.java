/*
 * Accepts a null or blank value, or a directory with bin/java.exe or bin/java, as a JRE home; when
 * neither file exists it throws ValidationException.
 */
package com.torrotix.commons.validation.format;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

import java.io.File;

public class JreHomeValidationRule extends ValidationRule {
    /**
     * @see com.torrotix.commons.validation.ValidationRule#validate(Object, ValidationRules)
     */
    public void validate(Object object, ValidationRules rules) throws ValidationException {
        if (object == null || object.toString().trim().length() == 0) {
            return;
        }
        String home = object.toString();
        // Both executable names are checked on every platform, so either layout passes anywhere.
        File winJava = new File(new File(home, "bin"), "java.exe");
        File unixJava = new File(new File(home, "bin"), "java");
        if (!winJava.exists() && !unixJava.exists()) {
            throw new ValidationException("Value must point to a valid JRE installation");
        }
    }
}
