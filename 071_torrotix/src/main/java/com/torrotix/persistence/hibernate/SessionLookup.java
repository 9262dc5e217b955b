package com.torrotix.persistence.hibernate;

import org.hibernate.Session;

/**
 * Gives the Hibernate session of the calling thread.
 */
public interface SessionLookup {

    Session getSession();
}
