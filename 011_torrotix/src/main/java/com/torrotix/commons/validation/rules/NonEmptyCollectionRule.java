/*
 * Resolves a target from the validated object through the resolver registered under resolverName
 * and requires a non-empty Collection or array. With no such resolver the check is skipped. A null
 * or empty target throws ValidationException, while a target of any other type throws
 * ValidationRuntimeException, which is unchecked and names the target and class instead of being
 * reported against the rule.
 */
package com.torrotix.commons.validation.rules;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRuleTargetResolver;
import com.torrotix.commons.validation.ValidationRules;
import com.torrotix.commons.validation.ValidationRuntimeException;

import java.lang.reflect.Array;
import java.util.Collection;

public class NonEmptyCollectionRule extends ValidationRule {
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
            throw new ValidationException(this, object, targetResolver.getTargetId());
        }

        if (!(value instanceof Collection) && !value.getClass().isArray()) {
            throw new ValidationRuntimeException("Expected target " + targetResolver.getTargetId()
                    + " on " + object.getClass().getName() + " to be a collection");
        }

        if (value instanceof Collection) {
            if (((Collection) value).isEmpty()) {
                throw new ValidationException(this, object, targetResolver.getTargetId());
            }
        }
        else if (value.getClass().isArray() && (Array.getLength(value) == 0)) {
            throw new ValidationException(this, object, targetResolver.getTargetId());
        }
    }
}
