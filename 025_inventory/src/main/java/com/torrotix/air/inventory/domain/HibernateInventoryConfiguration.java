/*
 * Registers the four inventory entity classes with a Hibernate Configuration, so they are mapped
 * when a session factory is built from it.
 */
package com.torrotix.air.inventory.domain;

import org.hibernate.cfg.Configuration;

public class HibernateInventoryConfiguration {
    public void init(Configuration configuration) {
        configuration.addAnnotatedClass(DesiredInventoryEntry.class);
        configuration.addAnnotatedClass(EnvironmentPropertyInventoryEntry.class);
        configuration.addAnnotatedClass(ResourceConfigInventoryEntry.class);
        configuration.addAnnotatedClass(ResourceInventoryEntry.class);
    }
}
