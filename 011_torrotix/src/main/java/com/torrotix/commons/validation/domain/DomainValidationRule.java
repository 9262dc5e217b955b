package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRuntimeException;

import java.lang.reflect.Method;

/**
 * Rule whose target is a field of the validated object, found by getter name or by field name.
 */
abstract public class DomainValidationRule extends ValidationRule {
    private String fieldName = null;
    private String fieldGetter = null;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldGetter() {
        return fieldGetter;
    }

    public void setFieldGetter(String fieldGetter) {
        this.fieldGetter = fieldGetter;
    }

    /**
     * Get the field value for the given field. If a field getter is specified
     * for this rule, the getter will be used if available, otherwise the field
     * name will be used to determine the field contents.
     * 
     * @return the field contents
     * 
     * @throws NoSuchFieldException
     *             if the field with the specified name is not found
     */
    protected Object getFieldValue(Object o) throws NoSuchFieldException {
        Object fieldValue = null;

        // use a field getter if available
        if (fieldGetter != null) {
            // A getter takes precedence when both are set. getMethod finds only public no-argument
            // methods, inherited ones included. Any failure, including an exception thrown by the
            // getter itself, becomes a ValidationRuntimeException.
            try {
                Method getter = o.getClass().getMethod(fieldGetter, null);
                fieldValue = getter.invoke(o, null);
            }
            catch (Exception e) {
                throw new ValidationRuntimeException(
                        "Unable to invoke getter: " + fieldGetter
                                + " on object: " + o, e);
            }
        }
        // just use the field if a field getter is not available
        else {
            // Reached only when fieldGetter is null.
            fieldValue = DomainValidatorUtil.getFieldValue(o, fieldName);
        }

        return fieldValue;
    }
}
