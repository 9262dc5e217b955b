/*
 * Carries one property's before and after values, set once in the constructor and read through
 * getters or as one line of text.
 */
package com.torrotix.persistence.hibernate.audit.event;

import java.io.Serializable;

/**
 * One audited property of an entity with its old and new value.
 */
public class Change implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String propertyName;
    private final Object oldValue;
    private final Object newValue;

    public Change(String propertyName, Object oldValue, Object newValue) {
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        // Renders as name: old -> new, for example status: OPEN -> CLOSED; a null value prints as
        // null.
        return propertyName + ": " + oldValue + " -> " + newValue;
    }
}
