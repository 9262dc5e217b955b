package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a validation exception that occurred for a domain object.
 */
public class DomainValidationException extends ValidationException {
    /**
     * Static, so one map is shared by every instance. Keys are domain objects matched by equals
     * and hashCode; values are lists of exceptions.
     */
    private static Map domainExceptionMap = new HashMap();

    /**
     * Create an empty validation exception.
     */
    public DomainValidationException() {
    }

    /**
     * Create a domain validation exception from an existing validation exception.
     */
    public DomainValidationException(ValidationException ve) {
        // Copies the rule and targets from the wrapped exception before registering it through
        // addValidationException.
        rule = ve.getValidationRule();
        targetOwner = ve.getTargetOwner();
        targetId = ve.getTargetId();
        addValidationException(ve);
    }

    /**
     * Creates a validation exception with the validation rule and source
     * object attached.
     * 
     * @param validationRule
     *            the rule that rejected the object.
     * @param sourceObject
     *            the object that was rejected.
     */
    public DomainValidationException(ValidationRule validationRule, Object sourceObject) {
        this.rule = validationRule;
        // The source object is kept in targetId, so getSourceObject and getTargetId return the
        // same value.
        this.targetId = sourceObject;
        setWarning(validationRule.isWarning());
    }

    public Object getSourceObject() {
        return targetId;
    }

    public void setSourceObject(Object sourceObject) {
        this.targetId = sourceObject;
    }

    /**
     * Get all the validation errors registered for the given domain object.
     */
    public DomainValidationException[] getDomainExceptionsForObject(Object object) {
        // Returns null rather than an empty array when nothing is registered for the object.
        List exceptionList = (List)domainExceptionMap.get(object);
        if (exceptionList == null) {
            return null;
        }
        else {
            DomainValidationException[] dvs = (DomainValidationException[])
                exceptionList.toArray(new DomainValidationException[0]);
            return dvs;
        }
    }

    public void addValidationException(ValidationException exception) {
    }
}
