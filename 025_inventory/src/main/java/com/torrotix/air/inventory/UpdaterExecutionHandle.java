/*
 * Contract for running work against a Hibernate session.
 */
package com.torrotix.air.inventory;

import org.hibernate.Session;

public interface UpdaterExecutionHandle {

    public void execute(Session session);
}
