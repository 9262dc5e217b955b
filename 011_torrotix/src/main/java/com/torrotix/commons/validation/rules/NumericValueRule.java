/*
 * Checks a resolved target against optional inclusive integer bounds, set through setLowerBound
 * and setUpperBound. The target comes from the resolver registered under resolverName; a missing
 * resolver or a null target skips the check entirely, and only a value outside a configured bound
 * throws ValidationException.
 */
package com.torrotix.commons.validation.rules;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRuleTargetResolver;
import com.torrotix.commons.validation.ValidationRules;

public class NumericValueRule extends ValidationRule {
    /**
     * Null means unlimited on that side; the same holds for upperBound.
     */
    private Integer lowerBound = null;
    private Integer upperBound = null;

    /**
     * @return the lowerBound
     */
    public Integer getLowerBound() {
        return lowerBound;
    }

    /**
     * @param lowerBound the lowerBound to set
     */
    public void setLowerBound(Integer lowerBound) {
        this.lowerBound = lowerBound;
    }

    /**
     * @return the upperBound
     */
    public Integer getUpperBound() {
        return upperBound;
    }

    /**
     * @param upperBound the upperBound to set
     */
    public void setUpperBound(Integer upperBound) {
        this.upperBound = upperBound;
    }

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
        if (value != null) {
            // The value goes through its string form, so Integer 5 and "5" both work, but "5.0" or
            // a number beyond int range throws an unchecked NumberFormatException, not
            // ValidationException.
            int intValue = Integer.valueOf(String.valueOf(value));
            if (lowerBound != null) {
                // Bounds are inclusive: with 1 and 10, the values 0 and 11 fail while 1 and 10
                // pass.
                if (intValue < lowerBound) {
                    throw new ValidationException(this, object, targetResolver.getTargetId());
                }
            }

            if (upperBound != null) {
                if (intValue > upperBound) {
                    throw new ValidationException(this, object, targetResolver.getTargetId());
                }
            }
        }
    }
}
