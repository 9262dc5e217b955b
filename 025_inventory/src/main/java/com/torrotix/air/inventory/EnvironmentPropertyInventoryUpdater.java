package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Queues environment property entries. On execute it ghosts the active entries they replace and
 * then saves the new ones.
 */
public class EnvironmentPropertyInventoryUpdater {
    private static final Logger log = Logger.getLogger(EnvironmentPropertyInventoryUpdater.class);

    private List<EnvironmentPropertyInventoryEntry> newEntries;

    // execution
    private Session session;

    private Query getRemovedIdsForNewEntryQuery;

    EnvironmentPropertyInventoryUpdater() {
    }

    /**
     * Adds a new entry to the updater.
     * 
     * @param environmentId the environment ID
     * @param componentId the component ID
     * @param propertyVersion the property version number
     * @param requestId the request ID
     * @return the inventory entry
     */
    public EnvironmentPropertyInventoryEntry addEntry(UUID environmentId,
                                          UUID componentId,
                                          int propertyVersion,
                                          UUID requestId) {
        // The entry is queued only. At execute, any active entry with the same environment and
        // component is ghosted, whatever its property version. Queued entries are not deduplicated
        // against each other, so two for one environment and component are both saved.
        EnvironmentPropertyInventoryEntry entry = new EnvironmentPropertyInventoryEntry(
                environmentId, componentId, propertyVersion, requestId);
        if (newEntries == null) {
            newEntries = new ArrayList<EnvironmentPropertyInventoryEntry>();
        }
        newEntries.add(entry);
        return entry;
    }

    void execute(Session session) {
        // Single use. The session is recorded before the try, so a second call throws even after a
        // failed first one.
        if (this.session != null) {
            throw new IllegalStateException("Updater executed");
        }

        this.session = session;

        // Force inventory entry ghosting to happen now
        FlushMode oldFlushMode = session.getFlushMode();
        try {
            // The flush writes pending changes so the select sees them, and MANUAL stops Hibernate
            // from flushing during the queries. Collecting IDs before saving keeps the new entries
            // from being ghosted.
            session.setFlushMode(FlushMode.MANUAL);
            session.flush();

            // Collect IDs of entries that will be removed
            Collection<UUID> ids = getRemovedEnvironmentPropertyEntryIds();

            // Ghost all removed entries
            new Ghoster(log, EnvironmentPropertyInventoryEntry.class, ids, session).ghost();

            // Create entries
            createEnvironmentPropertyEntries(newEntries);
        } finally {
            session.setFlushMode(oldFlushMode);
        }
    }

    /**
     * Collect IDs of all entries that will be removed
     * @return the IDs
     */
    private Collection<UUID> getRemovedEnvironmentPropertyEntryIds() {
        HashSet<UUID> ids = new HashSet<UUID>();

        // With no queued entries nothing is ghosted, and Ghoster issues no update.
        if (newEntries == null) {
            return ids;
        }

        for (EnvironmentPropertyInventoryEntry e : newEntries) {
            ids.addAll(getRemovedIdsForNewEntry(e));
        }
        return ids;
    }

    private List<UUID> getRemovedIdsForNewEntry(EnvironmentPropertyInventoryEntry entry) {
        Query q = getRemovedIdsForNewEntryQuery;
        if (q == null) {
            String hql
                    = "select e.id"
                            + " from EnvironmentPropertyInventoryEntry e"
                            + " where e.componentId = :componentId"
                            + "       and e.environmentId = :environmentId"
                            + "       and e.ghostedDate = 0";
            getRemovedIdsForNewEntryQuery = q = session.createQuery(hql);
        }
        // IDs are bound here as UUID values, not as strings.
        q.setParameter("componentId", entry.getComponentId());
        q.setParameter("environmentId", entry.getEnvironmentId());
        return q.list();
    }

    /**
     * Saves the new entries.
     * @param list the entries to save, may be null
     */
    private void createEnvironmentPropertyEntries(List<EnvironmentPropertyInventoryEntry> list) {
        if (list == null) {
            return;
        }
        for (EnvironmentPropertyInventoryEntry e : list) {
            session.save(e);
            if (log.isDebugEnabled()) {
                log.debug("Saved new entry " + e.getId());
            }
        }
    }
}
