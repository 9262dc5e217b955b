package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationRule;

import java.lang.reflect.Field;

/**
 * Represents a validation exception that occurred for a field of a domain object.
 */
public class DomainFieldValidationException extends DomainValidationException {
    /**
     * Each constructor sets only one of fieldName and field; the other stays null unless set
     * later.
     */
    public String fieldName = null;
    public Field field = null;

    /**
     * Create an empty validation exception.
     */
    public DomainFieldValidationException() {
    }

    /**
     * Creates a validation exception with the validation rule and source
     * object attached.
     * 
     * @param validationRule
     *            the rule that rejected the object.
     * @param sourceObject
     *            the object that was rejected.
     * @param field
     *            the field that was rejected
     */
    public DomainFieldValidationException(ValidationRule validationRule, Object sourceObject, Field field) {
        // The superclass reads the rule's warning flag, so validationRule must not be null.
        super(validationRule, sourceObject);
        this.field = field;
    }

    /**
     * Used when the field is known only by name; field stays null.
     */
    public DomainFieldValidationException(ValidationRule validationRule, Object sourceObject, String fieldName) {
        super(validationRule, sourceObject);
        this.fieldName = fieldName;
    }

    /**
     * Gets the fieldname for this validation exception.
     * 
     * @return the name of the field of this validation exception.
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the fieldname for this validation exception.
     * 
     * @param fieldName
     *            the fieldname to set
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Gets the Field that caused this validation exception.
     * 
     * @return the field for this validation exception.
     */
    public Field getField() {
        return field;
    }

    /**
     * Sets the Field that caused this validation exception.
     * 
     * @param field
     *            the field to set
     */
    public void setField(Field field) {
        this.field = field;
    }

    public String toString() {
        // With no source object set, the source is shown as null.
        return new StringBuffer("DomainFieldValidationException { fieldName: ")
                .append(fieldName).append(" | field: ").append(field)
                .append(" | source: ").append(getSourceObject() == null ? null : getSourceObject().getClass().getName())
                .append(" | rule: ").append(getValidationRule()).append(" }")
                .toString();
    }
}
