package com.torrotix.persistence.hibernate;

import java.io.Serializable;

/**
 * Base of the mapped entities: each has an id of type ID, and two entities of one class are
 * equal when their ids are.
 */
public abstract class AbstractEntity<ID extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract ID getId();

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ID id = getId();
        return id != null && id.equals(((AbstractEntity<?>) obj).getId());
    }

    @Override
    public int hashCode() {
        ID id = getId();
        return id == null ? System.identityHashCode(this) : 31 * getClass().hashCode() + id.hashCode();
    }
}
