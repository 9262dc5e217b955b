package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Note: DesiredInventoryUpdater is NOT thread safe.
 */
public class DesiredInventoryUpdater {
    private static final Logger log = Logger.getLogger(DesiredInventoryUpdater.class);

    /**
     * Each list stays null until its first add. The execute path treats null as empty.
     */
    private List<DesiredInventoryEntry> newUniqueEntries; // new unique entries created via this updater
    private List<DesiredInventoryEntry> newEntries; // new entries created via this updater

    private List<Removed> removed; // removed resource set

    private List<UUID> removedById; // removed by ID entries
    private List<RemovedByComponent> removedByComponent; // removed entries for components

    // execution
    private Session session;

    /**
     * Each query is built on first use and then reused with new parameters. This holds because an
     * updater executes against one session only.
     */
    private Query getRemovedIdsForNewUniqueEntryQuery;
    private Query getRemovedIdsQuery;
    private Query getRemovedIdsForComponentQuery;


    /**
     * Describes a removed resource set
     */
    static class Removed {
        UUID environmentId;
        UUID roleId;
        UUID versionId;
        String status;

        Removed(UUID environmentId, UUID roleId, UUID versionId, String status) {
            this.environmentId = environmentId;
            this.roleId = roleId;
            this.versionId = versionId;
            this.status = status;
        }
    }

    /**
     * Describes entries removed via an associated component ID.
     */
    private static class RemovedByComponent {
        UUID componentId;

        RemovedByComponent(UUID componentId) {
            this.componentId = componentId;
        }
    }

    /**
     * Wraps a desired inventory entry to enable placing in a set for unique comparison.
     */
    private static class DesiredEntryWrapper {
        protected DesiredInventoryEntry entry = null;
        /**
         * This caches the computed hash, with 0 meaning not computed yet. Entry fields must not
         * change once the wrapper is in a set. A real hash of 0 is simply recomputed on each call.
         */
        protected int hashCode = 0;

        DesiredEntryWrapper(DesiredInventoryEntry entry) {
            this.entry = entry;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DesiredEntryWrapper)) {
                return false;
            }
            DesiredInventoryEntry objectEntry = ((DesiredEntryWrapper) obj).getEntry();
            // null UUIDs are interpreted as wildcards
            if (entry.getComponentId() != null && !entry.getComponentId().equals(objectEntry.getComponentId())) {
                return false;
            }
            if (entry.getVersionId() != null && !entry.getVersionId().equals(objectEntry.getVersionId())) {
                return false;
            }
            if (entry.getEnvironmentId() != null && !entry.getEnvironmentId().equals(objectEntry.getEnvironmentId())) {
                return false;
            }
            if (entry.getRoleId() != null && !entry.getRoleId().equals(objectEntry.getRoleId())) {
                return false;
            }
            if (entry.getStatus() != null && !entry.getStatus().equals(objectEntry.getStatus())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Null fields contribute as if empty. The fields fold in the order component, version,
            // environment, role, status, as h = 23 * h + field.hashCode(), starting from 17. The
            // same fields feed equals, so entries with equal non-null fields hash alike.
            if (hashCode == 0) {
                String componentId = "";
                String versionId = "";
                String environmentId = "";
                String status = "";
                String roleId = "";
                if (entry.getComponentId() != null) {
                    componentId = entry.getComponentId();
                }
                if (entry.getVersionId() != null) {
                    versionId = entry.getVersionId();
                }
                if (entry.getEnvironmentId() != null) {
                    environmentId = entry.getEnvironmentId();
                }
                if (entry.getRoleId() != null) {
                    roleId = entry.getRoleId();
                }
                if (entry.getStatus() != null) {
                    status = entry.getStatus();
                }

                final int m1 = 23;
                final int m2 = 17;
                hashCode = m2;
                hashCode = m1 * hashCode + componentId.hashCode();
                hashCode = m1 * hashCode + versionId.hashCode();
                hashCode = m1 * hashCode + environmentId.hashCode();
                hashCode = m1 * hashCode + roleId.hashCode();
                hashCode = m1 * hashCode + status.hashCode();
            }
            return hashCode;
        }

        public DesiredInventoryEntry getEntry() {
            return entry;
        }
    }

    /**
     * Wraps a unique desired inventory entry to enable placing in a set for unique comparison.
     */
    private static class UniqueDesiredEntryWrapper extends DesiredEntryWrapper {
        UniqueDesiredEntryWrapper(DesiredInventoryEntry entry) {
            super(entry);
        }

        /**
         * This is the parent's match without version, so entries that differ only in version are
         * equal. hashCode leaves version out as well, so such entries land in the same bucket.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof UniqueDesiredEntryWrapper)) {
                return false;
            }
            DesiredInventoryEntry objectEntry = ((UniqueDesiredEntryWrapper) obj).getEntry();
            // null UUIDs are interpreted as wildcards
            if (entry.getComponentId() != null && !entry.getComponentId().equals(objectEntry.getComponentId())) {
                return false;
            }
            if (entry.getEnvironmentId() != null && !entry.getEnvironmentId().equals(objectEntry.getEnvironmentId())) {
                return false;
            }
            if (entry.getRoleId() != null && !entry.getRoleId().equals(objectEntry.getRoleId())) {
                return false;
            }
            if (entry.getStatus() != null && !entry.getStatus().equals(objectEntry.getStatus())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            if (hashCode == 0) {
                String componentId = "";
                String environmentId = "";
                String status = "";
                String roleId = "";
                if (entry.getComponentId() != null) {
                    componentId = entry.getComponentId();
                }
                if (entry.getEnvironmentId() != null) {
                    environmentId = entry.getEnvironmentId();
                }
                if (entry.getRoleId() != null) {
                    roleId = entry.getRoleId();
                }
                if (entry.getStatus() != null) {
                    status = entry.getStatus();
                }

                final int m1 = 23;
                final int m2 = 17;
                hashCode = m2;
                hashCode = m1 * hashCode + componentId.hashCode();
                hashCode = m1 * hashCode + environmentId.hashCode();
                hashCode = m1 * hashCode + roleId.hashCode();
                hashCode = m1 * hashCode + status.hashCode();
            }
            return hashCode;
        }

    }

    /**
     * Package-private. Each instance serves a single execute call.
     */
    DesiredInventoryUpdater() {
    }

    /**
     * Adds a new entry to the updater. The new entry will remove any existing entries matching its
     * environment, role, component and status, regardless of version.
     * @param environmentId the environment ID
     * @param roleId the role ID
     * @param componentId the component ID
     * @param versionId the version ID
     * @param status the status
     * @param requestId the request ID
     * @return the inventory entry
     */
    public DesiredInventoryEntry addUniqueEntry(UUID environmentId,
                                                UUID roleId,
                                                UUID componentId,
                                                UUID versionId,
                                                String status,
                                                UUID requestId) {
        // The entry is only queued here; nothing is queried or saved until execute. At that point,
        // active entries with the same environment, role, component and status are ghosted
        // whatever their version. Among queued unique entries with that key, the last one added
        // wins.
        DesiredInventoryEntry entry = new DesiredInventoryEntry(environmentId,
                                                                roleId,
                                                                componentId, 
                                                                versionId,
                                                                status,
                                                                requestId);
        if (newUniqueEntries == null) {
            newUniqueEntries = new ArrayList<DesiredInventoryEntry>();
        }
        newUniqueEntries.add(entry);
        return entry;
    }

    /**
     * Adds a new entry to the updater. The new entry will remove any existing entries matching the UUIDs.
     * @param environmentId the environment ID
     * @param roleId the role ID
     * @param componentId the component ID
     * @param versionId the version ID
     * @param status the status
     * @param requestId the request ID
     * @return the inventory entry
     */
    public DesiredInventoryEntry addEntry(UUID environmentId,
                                          UUID roleId,
                                          UUID componentId,
                                          UUID versionId,
                                          String status,
                                          UUID requestId) {
        // The entry is queued until execute. Ghosting then matches environment, role, version and
        // status; component is not part of that match. The entry is skipped if a queued unique
        // entry has the same five fields.
        DesiredInventoryEntry entry = new DesiredInventoryEntry(environmentId, 
                                                                roleId,
                                                                componentId, 
                                                                versionId,
                                                                status,
                                                                requestId);
        if (newEntries == null) {
            newEntries = new ArrayList<DesiredInventoryEntry>();
        }
        newEntries.add(entry);
        return entry;
    }

    /**
     * Ghosts any active entries that match the UUIDs and status.
     * @param environmentId the environment ID
     * @param roleId the role ID
     * @param versionId the version ID
     * @param status the status
     */
    public void removeEntry(UUID environmentId, UUID roleId, UUID versionId, String status) {
        // At execute this uses the same match as addEntry. Environment and version must be
        // non-null, and a null role is bound as the TORROTIX_NULL string.
        if (removed == null) {
            removed = new ArrayList<Removed>();
        }
        removed.add(new Removed(environmentId, roleId, versionId, status));
    }

    /**
     * Ghosts the entry with the matching ID.
     * @param entryId the entry ID
     */
    public void removeEntry(UUID entryId) {
        // A null ID makes the TreeSet in Ghoster throw NullPointerException at execute.
        if (removedById == null) {
            removedById = new ArrayList<UUID>();
        }
        removedById.add(entryId);
    }

    /**
     * Remove entries for component.
     * @param componentId the component ID
     */
    public void removeEntriesForComponent(UUID componentId) {
        // Ghosts every active entry for the component, across all environments, roles and
        // statuses.
        if (removedByComponent == null) {
            removedByComponent = new ArrayList<RemovedByComponent>();
        }
        removedByComponent.add(new RemovedByComponent(componentId));
    }

    /**
     * Single use. The session is recorded before anything else runs, so a second call throws even
     * if the first one failed.
     */
    void execute(Session session) {
        if (this.session != null) {
            throw new IllegalStateException("Updater executed");
        }

        this.session = session;

        // Force resource entry ghosting to happen now
        FlushMode oldFlushMode = session.getFlushMode();
        // IDs are collected before the new entries are saved, so entries created by this execute
        // are never ghosted by it.
        try {
            // The explicit flush writes pending changes so the selects below see them. MANUAL
            // stops Hibernate from flushing on its own during the queries and updates. The old
            // mode is restored in finally, also on failure.
            session.setFlushMode(FlushMode.MANUAL);
            session.flush();

            // Collect IDs of resource entries that will be removed
            Collection<UUID> ids = getRemovedResourceEntryIds();

            // Ghost all removed resource entries
            new Ghoster(log, DesiredInventoryEntry.class, ids, session).ghost();

            // Create entries
            createInventoryEntries();
        } finally {
            session.setFlushMode(oldFlushMode);
        }
    }

    /**
     * Collect IDs of all resource entries that will be removed
     * @return the IDs
     */
    private Collection<UUID> getRemovedResourceEntryIds() {
        // The HashSet merges IDs that several queued requests find.
        HashSet<UUID> ids = new HashSet<UUID>();

        if (newUniqueEntries != null) {
            for (DesiredInventoryEntry e : newUniqueEntries) {
                ids.addAll(getRemovedIdsForNewUniqueEntry(e.getEnvironmentUuid(), 
                                                          e.getRoleUuid(),
                                                          e.getComponentUuid(),
                                                          e.getStatus()));
            }
        }
        if (newEntries != null) {
            for (DesiredInventoryEntry e : newEntries) {
                ids.addAll(getRemovedIds(e.getEnvironmentUuid(), 
                                         e.getRoleUuid(),
                                         e.getVersionUuid(),
                                         e.getStatus()));
            }
        }

        if (removed != null) {
            for (Removed r : removed) {
                ids.addAll(getRemovedIds(r.environmentId, r.roleId, r.versionId, r.status));
            }
        }

        if (removedById != null) {
            ids.addAll(removedById);
        }
        if (removedByComponent != null) {
            for (RemovedByComponent r : removedByComponent) {
                ids.addAll(getRemovedIdsForComponent(r.componentId));
            }
        }

        return ids;
    }

    private List<UUID> getRemovedIdsForNewUniqueEntry(UUID environmentId, UUID roleId, UUID componentId,
                                                      String status) {
        // Matches component, environment, status and role; version is ignored. componentId and
        // environmentId must be non-null because toString is called on them. ghostedDate = 0
        // limits the match to active rows.
        Query q = getRemovedIdsForNewUniqueEntryQuery;
        if (q == null) {
            String hql
                    = "select e.id"
                            + " from DesiredInventoryEntry e"
                            + " where e.componentId = :componentId"
                            + "       and e.environmentId = :environmentId"
                            + "       and e.status = :status"
                            + "       and e.ghostedDate = 0"
                            + "      and e.roleId = :roleId";
            getRemovedIdsForNewUniqueEntryQuery = q = session.createQuery(hql);
        }
        q.setParameter("componentId", componentId.toString());
        q.setParameter("environmentId", environmentId.toString());
        q.setParameter("status", status);
        // An HQL equality against null matches no rows, so a missing role is bound as the
        // TORROTIX_NULL string and matches rows that store that string.
        if (roleId != null) {
            q.setParameter("roleId", roleId.toString());
        }
        else {
            q.setParameter("roleId", "TORROTIX_NULL");
        }
        return q.list();
    }

    /**
     * Matches environment, version, status and role; component is not compared. environmentId and
     * versionId must be non-null.
     */
    private List<UUID> getRemovedIds(UUID environmentId, UUID roleId, UUID versionId,
                                                         String status) {
        Query q = getRemovedIdsQuery;
        if (q == null) {
            String hql
                    = "select e.id"
                            + " from DesiredInventoryEntry e"
                            + " where e.environmentId = :environmentId"
                            + "       and e.versionId = :versionId"
                            + "       and e.status = :status"
                            + "       and e.ghostedDate = 0"
                            + "      and e.roleId = :roleId";
            getRemovedIdsQuery = q = session.createQuery(hql);
        }
        q.setParameter("environmentId", environmentId.toString());
        q.setParameter("versionId", versionId.toString());
        q.setParameter("status", status);
        // Null role is handled the same way as in getRemovedIdsForNewUniqueEntry.
        if (roleId != null) {
            q.setParameter("roleId", roleId.toString());
        }
        else {
            q.setParameter("roleId", "TORROTIX_NULL");
        }

        return q.list();
    }

    /**
     * Matches any active entry with this component, in any environment.
     */
    private List<UUID> getRemovedIdsForComponent(UUID componentId) {
        Query q = getRemovedIdsForComponentQuery;
        if (q == null) {
            String hql
                    = "select e.id"
                            + " from DesiredInventoryEntry e"
                            + " where e.componentId = :componentId"
                            + "       and e.ghostedDate = 0";
            getRemovedIdsForComponentQuery = q = session.createQuery(hql);
        }
        q.setParameter("componentId", componentId.toString());
        return q.list();
    }

    /**
     * Creates new entries from the list of new entries. Ensures that the new entries are unique.
     */
    private void createInventoryEntries() {
        // create unique set of new entries
        Set<DesiredEntryWrapper> entrySet = new HashSet<DesiredEntryWrapper>();
        // create set of only unique entries for comparison
        Set<DesiredEntryWrapper> uniqueSet = new HashSet<DesiredEntryWrapper>();

        // Unique entries go in first so that the non-unique pass can be checked against uniqueSet.
        if (newUniqueEntries != null) {
            for (DesiredInventoryEntry entry : newUniqueEntries) {
                UniqueDesiredEntryWrapper entryWrapper = new UniqueDesiredEntryWrapper(entry);
                // HashSet.add keeps the existing element when an equal one is present, so removing
                // first lets the later unique entry replace the earlier one. Example: unique
                // entries with versions v1 then v2 for one environment, role, component and status
                // leave only v2.
                entrySet.remove(entryWrapper); // removes a colliding unique entry
                entrySet.add(entryWrapper);
                // uniqueSet uses the full five-field match, so only non-unique entries that also
                // share the version are dropped.
                uniqueSet.add(new DesiredEntryWrapper(entry));
            }
        }
        if (newEntries != null) {
            for (DesiredInventoryEntry entry : newEntries) {
                DesiredEntryWrapper newEntry = new DesiredEntryWrapper(entry);
                // A non-unique entry equal to one already in entrySet is not added a second time.
                if (!uniqueSet.contains(newEntry)) {
                    entrySet.add(newEntry);
                }
                else {
                    log.debug("Unique DesiredInventoryEntry collides with non-unique entry."
                            + " Skipping creation of non-unique entry.");
                    log.debug(String.format("Colliding entry component ID: %s", entry.getComponentId()));
                    log.debug(String.format("Colliding entry version ID: %s", entry.getVersionId()));
                    log.debug(String.format("Colliding entry environment ID: %s", entry.getEnvironmentId()));
                    log.debug(String.format("Colliding entry role ID: %s", entry.getRoleId()));
                    log.debug(String.format("Colliding entry status: %s", entry.getStatus()));
                    log.debug(String.format("Colliding entry request ID: %s", entry.getRequestId()));
                }
            }
        }

        // create entries
        for (DesiredEntryWrapper e : entrySet) {
            // Save order follows HashSet iteration, not the order in which entries were added.
            DesiredInventoryEntry entry = e.getEntry();
            session.save(entry);
            if (log.isDebugEnabled()) {
                log.debug("Saved new entry " + entry.getId());
            }
        }
    }
}
