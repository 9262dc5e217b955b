/*
 * Marks entity rows as ghosted by setting ghostedDate to the current time. The entity's simple
 * class name is put into HQL, so the entity must have id and ghostedDate fields. The constructor
 * removes duplicate IDs and sorts them. ghost() then runs one update per ID.
 */
package com.torrotix.air.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

class Ghoster {
    private final Logger log;
    private final Class<?> entityClass;
    private final List<UUID> ids;
    private final Session session;

    Ghoster(Logger log, Class<?> entityClass, Collection<UUID> ids, Session session) {
        this.log = log;
        this.entityClass = entityClass;
        if (ids.isEmpty()) {
            this.ids = Collections.emptyList();
        } else {
            // TreeSet drops duplicate IDs and sorts them.
            this.ids = new ArrayList<UUID>(new TreeSet<UUID>(ids));
        }
        this.session = session;
    }

    void ghost() {
        // Ghost all removed entries
        int updates = 0;
        if (!ids.isEmpty()) {
            Query query = session.createQuery("update " + entityClass.getSimpleName() + " e "
                    + "set e.ghostedDate = :ghostedDate "
                    + "where e.id = :id "
                    + "      and e.ghostedDate = 0");
            for (UUID id : ids) {
                // The time is read again for each ID, so rows ghosted in one call can get slightly
                // different dates.
                query.setLong("ghostedDate", System.currentTimeMillis());
                query.setParameter("id", id);
                // A row that is already ghosted gives 0 because of the ghostedDate = 0 condition,
                // so updates counts only newly ghosted rows.
                updates += query.executeUpdate();
                if (log.isDebugEnabled()) {
                    log.debug("Ghosted entity " + entityClass.getSimpleName() + ":" + id);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(updates + " rows updated");
        }
    }
}
