/*
 * Throws ValidationException when the target resolved through the resolver registered under
 * resolverName is null or an empty String; with no such resolver the check is skipped.
 */
package com.torrotix.commons.validation.rules;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRuleTargetResolver;
import com.torrotix.commons.validation.ValidationRules;

public class RequiredValueRule extends ValidationRule {
    /**
     * @see com.torrotix.commons.validation.ValidationRule#validate(Object,
     *      ValidationRules, String)
     */
    public void validate(Object object, ValidationRules rules, String resolverName)
            throws ValidationException {
        ValidationRuleTargetResolver targetResolver = getTargetResolver(resolverName);
        if (targetResolver == null) {
            return;
        }

        Object value = targetResolver.resolveTarget(object);
        if (value == null) {
            ValidationException ve =
                new ValidationException(this, object, targetResolver.getTargetId());
            throw ve;
        }

        // Only zero-length Strings count as empty: " " passes, and so do empty collections, arrays
        // and any other non-null value.
        if (value instanceof String && ((String) value).length() == 0) {
            throw new ValidationException(this, object, targetResolver.getTargetId());
        }
    }
}
