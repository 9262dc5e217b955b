package com.torrotix.persistence.hibernate;

import java.io.Serializable;

/**
 * Base of the mapped entities: each has an id of type ID.
 */
public abstract class AbstractEntity<ID extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract ID getId();
}
