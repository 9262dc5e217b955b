package com.torrotix.commons.validation.form;

import com.torrotix.commons.validation.ValidationRuleTargetResolver;

import java.util.Map;

/**
 * Resolves the value of one field of a form, given as a map of field names to values.
 */
public class FormValidationRuleTargetResolver implements ValidationRuleTargetResolver {
    private String fieldName = null;

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getTargetId() {
        return fieldName;
    }

    public Object resolveTarget(Object form) {
        return form instanceof Map ? ((Map<?, ?>) form).get(fieldName) : null;
    }
}
