package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationRuleTargetResolver;
import com.torrotix.commons.validation.ValidationRuntimeException;

import java.lang.reflect.Method;

/**
 * Resolves a field value.
 */
public class DomainValidationRuleTargetResolver
        implements ValidationRuleTargetResolver {
    private String fieldName = null;
    private String fieldGetter = null;

    public Object resolveTarget(Object o) {
        return getFieldValue(o);
    }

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
     * Prefers the field name, the reverse of getFieldValue, which tries the getter first. Returns
     * null when neither is set.
     */
    public Object getTargetId() {
        return (fieldName != null ? fieldName : fieldGetter);
    }
    
    /**
     * Get the field value for the given field. If a field getter is specified,
     * the getter will be used, otherwise the field name will be used to
     * determine the field contents.
     * 
     * @return the field contents
     */
    protected Object getFieldValue(Object o) {
        Object fieldValue = null;

        // use a field getter if available
        if (fieldGetter != null) {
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
            try {
                fieldValue = DomainValidatorUtil.getFieldValue(o, fieldName);
            }
            catch (Exception e) {
                throw new ValidationRuntimeException(
                        "Unable to get field value for: " + fieldName
                                + " on object: " + o, e);
            }
        }

        return fieldValue;
    }
}
