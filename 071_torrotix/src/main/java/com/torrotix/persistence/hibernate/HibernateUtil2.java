package com.torrotix.persistence.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Holds the session factory of a Hibernate configuration once it is built.
 */
public class HibernateUtil2 {

    private SessionFactory sessionFactory;

    public void init(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * The session bound by the factory's current-session context.
     */
    public Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }
}
