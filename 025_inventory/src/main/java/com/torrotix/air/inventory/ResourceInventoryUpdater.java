/*
 * Collects inventory changes requested by callers and applies them in one pass against a Hibernate
 * session. The add and remove methods only record requests in lazily created lists, and nothing
 * touches the database until execute runs. execute queries the ids of matching rows whose
 * ghostedDate is 0 and hands them all to Ghoster. It then removes duplicates among the new entries
 * with the wrapper classes and saves the rest. Each instance can be executed once, and the cached
 * queries are bound to the session of that run.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.ResourceInventoryEntry;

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

public class ResourceInventoryUpdater {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    /**
     * Private logger.
     */
    private static final Logger log = Logger.getLogger(ResourceInventoryUpdater.class);
    
    /**
     * A recorded removeEntry request; its three values become the parameters of the exact-match
     * query in getRemovedIds.
     */
    private static class Removed {
        UUID resourceId;
        UUID versionId;
        String status;
        
        Removed(UUID resourceId, UUID versionId, String status) {
            this.resourceId = resourceId;
            this.versionId = versionId;
            this.status = status;
        }
    }
    
    /**
     * A recorded removeEntriesForResource request, matched on the resource id alone.
     */
    private static class RemovedByResource {
        UUID resourceId;
        
        RemovedByResource(UUID resourceId) {
            this.resourceId = resourceId;
        }
    }
    
    /**
     * A recorded removeEntriesForComponent request, matched on the component id alone.
     */
    private static class RemovedByComponent {
        UUID componentId;
        
        RemovedByComponent(UUID componentId) {
            this.componentId = componentId;
        }
    }
    
    /**
     * A recorded removeEntriesForResourceAndComponent request, matched on both ids whatever the
     * version or status.
     */
    private static class RemovedByResourceAndComponent {
        UUID resourceId;
        UUID componentId;
        
        RemovedByResourceAndComponent(UUID resourceId, UUID componentId) {
            this.resourceId = resourceId;
            this.componentId = componentId;
        }
    }
    
    /**
     * Gives an entry value semantics over component, version, resource and status so that a
     * HashSet can drop duplicates among new entries; the request id plays no part.
     */
    private static class ResourceEntryWrapper {
        
        protected ResourceInventoryEntry entry = null;
        
        /**
         * Cached hash, with 0 meaning not yet computed; the cache assumes the wrapped entry's four
         * fields do not change after the wrapper is first hashed.
         */
        protected int hashCode = 0;
        
        ResourceEntryWrapper(ResourceInventoryEntry entry) {
            this.entry = entry;
        }
        
        public ResourceInventoryEntry getEntry() {
            return entry;
        }
        
        /**
         * Only fields that are non-null on this wrapper's entry are compared, so a null field here
         * matches any value on the other side.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ResourceEntryWrapper)) {
                return false;
            }
            
            ResourceInventoryEntry objectEntry =
                    ((ResourceEntryWrapper) obj).getEntry();
            
            if (entry.getComponentId() != null) {
                if (!entry.getComponentId().equals(objectEntry.getComponentId())) {
                    return false;
                }
            }
            
            if (entry.getVersionId() != null) {
                if (!entry.getVersionId().equals(objectEntry.getVersionId())) {
                    return false;
                }
            }
            
            if (entry.getResourceId() != null) {
                if (!entry.getResourceId().equals(objectEntry.getResourceId())) {
                    return false;
                }
            }
            
            if (entry.getStatus() != null) {
                if (!entry.getStatus().equals(objectEntry.getStatus())) {
                    return false;
                }
            }
            
            return true;
        }
        
        @Override
        public int hashCode() {
            // Null fields count as empty strings so the hash is defined for partly filled entries;
            // the result is the usual 17 and 23 multiply-and-add over component, version, resource
            // and status in that order.
            if (hashCode == 0) {
                String componentId = "";
                String versionId = "";
                String resourceId = "";
                String status = "";
                
                if (entry.getComponentId() != null) {
                    componentId = entry.getComponentId();
                }
                
                if (entry.getVersionId() != null) {
                    versionId = entry.getVersionId();
                }
                
                if (entry.getResourceId() != null) {
                    resourceId = entry.getResourceId();
                }
                
                if (entry.getStatus() != null) {
                    status = entry.getStatus();
                }
                
                hashCode = 17;
                hashCode = 23 * hashCode + componentId.hashCode();
                hashCode = 23 * hashCode + versionId.hashCode();
                hashCode = 23 * hashCode + resourceId.hashCode();
                hashCode = 23 * hashCode + status.hashCode();
            }
            
            return hashCode;
        }
    }
    
    /**
     * Identity for unique entries: the same as its parent but without the version, so unique
     * entries that differ only in version count as one.
     */
    private static class UniqueResourceEntryWrapper
    extends ResourceEntryWrapper {

        UniqueResourceEntryWrapper(ResourceInventoryEntry entry) {
            super(entry);
        }

        /**
         * Compares component, resource and status only, with the same leniency for null fields as
         * the parent.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ResourceEntryWrapper)) {
                return false;
            }
            
            ResourceInventoryEntry objectEntry =
                    ((ResourceEntryWrapper) obj).getEntry();
            
            if (entry.getComponentId() != null) {
                if (!entry.getComponentId().equals(objectEntry.getComponentId())) {
                    return false;
                }
            }
            
            if (entry.getResourceId() != null) {
                if (!entry.getResourceId().equals(objectEntry.getResourceId())) {
                    return false;
                }
            }
            
            if (entry.getStatus() != null) {
                if (!entry.getStatus().equals(objectEntry.getStatus())) {
                    return false;
                }
            }
            
            return true;
        }
        
        @Override
        public int hashCode() {
            // Same scheme as the parent's hash, with the version left out.
            if (hashCode == 0) {
                String componentId = "";
                String resourceId = "";
                String status = "";
                
                if (entry.getComponentId() != null) {
                    componentId = entry.getComponentId();
                }
                
                if (entry.getResourceId() != null) {
                    resourceId = entry.getResourceId();
                }
                
                if (entry.getStatus() != null) {
                    status = entry.getStatus();
                }
                
                hashCode = 17;
                hashCode = 23 * hashCode + componentId.hashCode();
                hashCode = 23 * hashCode + resourceId.hashCode();
                hashCode = 23 * hashCode + status.hashCode();
            }
            
            return hashCode;
        }
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private List<ResourceInventoryEntry> newUniqueEntries;
    
    /**
     * Entries from addEntry; each one ghosts only existing live rows with the same resource,
     * version and status.
     */
    private List<ResourceInventoryEntry> newEntries;
    
    /**
     * Pending removal requests, one list per kind; a null list means no request of that kind was
     * made.
     */
    private List<Removed> removed;
    
    private List<RemovedByResource> removedByResource;
    
    private List<RemovedByComponent> removedByComponent;
    
    private List<RemovedByResourceAndComponent> removedByResourceAndComponent;
    
    /**
     * Hibernate session this updater was executed with.
     */
    private Session session;
    
    /**
     * Built on first use against the execute session and reused with fresh parameters on every
     * later call; the four query fields below work the same way.
     */
    private Query getRemovedIdsForNewUniqueEntryQuery;
    
    private Query getRemovedIdsQuery;
    
    private Query getRemovedIdsForResourceQuery;
    
    private Query getRemovedIdsForComponentQuery;
    
    private Query getRemovedIdsForResourceAndComponentQuery;
    
    /**
     * Constructs an instance of ResourceInventoryUpdater.
     */
    ResourceInventoryUpdater() {
        super();
    }
    
    /**
     * Records a new entry that replaces every live row with the same resource, component and
     * status, whatever its version. The returned entry is the object later saved, unless an
     * earlier unique entry wins in createInventoryEntries.
     */
    public ResourceInventoryEntry addUniqueEntry(
            UUID resourceId, UUID componentId, UUID versionId, String status, UUID requestId) {
        
        ResourceInventoryEntry entry = new ResourceInventoryEntry(resourceId, componentId,
                versionId, status, requestId);
        if (newUniqueEntries == null) {
            newUniqueEntries = new ArrayList<ResourceInventoryEntry>();
        }
        newUniqueEntries.add(entry);
        return entry;
    }
    
    /**
     * Records a new entry that replaces only live rows matching its resource, version and status;
     * it is skipped at save time if a unique entry has the same four fields.
     */
    public ResourceInventoryEntry addEntry(
            UUID resourceId, UUID componentId, UUID versionId, String status, UUID requestId) {
        
        ResourceInventoryEntry entry = new ResourceInventoryEntry(resourceId, componentId,
                versionId, status, requestId);
        if (newEntries == null) {
            newEntries = new ArrayList<ResourceInventoryEntry>();
        }
        newEntries.add(entry);
        return entry;
    }
    
    /**
     * Requests removal of live rows matching resource, version and status exactly, through the
     * same query that new plain entries use.
     */
    public void removeEntry(UUID resourceId, UUID versionId, String status) {
        if (removed == null) {
            removed = new ArrayList<Removed>();
        }
        removed.add(new Removed(resourceId, versionId, status));
    }
    
    public void removeEntriesForResource(UUID resourceId) {
        if (removedByResource == null) {
            removedByResource = new ArrayList<RemovedByResource>();
        }
        removedByResource.add(new RemovedByResource(resourceId));
    }
    
    public void removeEntriesForComponent(UUID componentId) {
        if (removedByComponent == null) {
            removedByComponent = new ArrayList<RemovedByComponent>();
        }
        removedByComponent.add(new RemovedByComponent(componentId));
    }
    
    public void removeEntriesForResourceAndComponent(UUID resourceId, UUID componentId) {
        if (removedByResourceAndComponent == null) {
            removedByResourceAndComponent = new ArrayList<RemovedByResourceAndComponent>();
        }
        removedByResourceAndComponent.add(new RemovedByResourceAndComponent(resourceId,
                componentId));
    }
    
    /**
     * Runs once per instance; this.session is set before any work, so a second call throws
     * IllegalStateException even after a failed first one.
     */
    void execute(Session session) {
        if (this.session != null) {
            throw new IllegalStateException("Updater executed");
        }
        this.session = session;
        
        FlushMode oldFlushMode = session.getFlushMode();
        try {
            // Manual flush mode keeps the id queries below from triggering automatic flushes while
            // the updater works.
            session.setFlushMode(FlushMode.MANUAL);
            
            // Writes pending session changes first so that the queries see them in the database.
            session.flush();
            
            Collection<UUID> ids = getRemovedResourceEntryIds();
            // Ghosting runs before any save, so the new entries cannot be among the ids found.
            new Ghoster(log, ResourceInventoryEntry.class, ids, session).ghost();
            
            createInventoryEntries();
        }
        finally {
            // Restores the caller's flush mode even when ghosting or saving throws.
            session.setFlushMode(oldFlushMode);
        }
    }
    
    /**
     * Returns the ids of all ResourceInventoryEntry rows that need to be ghosted.
     * @return the set of ResourceInventoryEntry ids to ghost
     */
    private Collection<UUID> getRemovedResourceEntryIds() {
        // A set, so a row matched by several requests is passed to Ghoster only once.
        HashSet<UUID> ids = new HashSet<UUID>();
        
        if (newUniqueEntries != null) {
            for (ResourceInventoryEntry e : newUniqueEntries) {
                // Unique entries match without a version; a unique entry for resource R, component
                // C and status S collects the live rows of R and C with status S for every
                // version.
                ids.addAll(getRemovedIdsForNewUniqueEntry(
                        e.getResourceUuid(), e.getComponentUuid(), e.getStatus()));
            }
        }
        
        if (newEntries != null) {
            for (ResourceInventoryEntry e : newEntries) {
                ids.addAll(getRemovedIds(e.getResourceUuid(), e.getVersionUuid(), e.getStatus()));
            }
        }
        
        if (removed != null) {
            for (Removed r : removed) {
                ids.addAll(getRemovedIds(r.resourceId, r.versionId, r.status));
            }
        }
        
        if (removedByResource != null) {
            for (RemovedByResource r : removedByResource) {
                ids.addAll(getRemovedIdsForResource(r.resourceId));
            }
        }
        
        if (removedByComponent != null) {
            for (RemovedByComponent r : removedByComponent) {
                ids.addAll(getRemovedIdsForComponent(r.componentId));
            }
        }
        
        if (removedByResourceAndComponent != null) {
            for (RemovedByResourceAndComponent r : removedByResourceAndComponent) {
                ids.addAll(getRemovedIdsForResourceAndComponent(r.resourceId, r.componentId));
            }
        }
        return ids;
    }
    
    /**
     * Returns a list of inventory entry ids that will be removed with a new unique entry. 
     * @param resourceId UUID of resource.
     * @param componentId UUID of component.
     * @param status The status of the entry.
     * @return List of UUIDs of entries to be removed.
     */
    private List<UUID> getRemovedIdsForNewUniqueEntry(UUID resourceId, UUID componentId,
            String status) {
        Query q = getRemovedIdsForNewUniqueEntryQuery;
        if (q == null) {
            getRemovedIdsForNewUniqueEntryQuery = q = 
                session.createQuery(
                    "select e.id from ResourceInventoryEntry e " +
                    "where e.resourceId = :resourceId and e.componentId = :componentId " +
                    "and e.status = :status and e.ghostedDate = 0");
        }
        
        // UUIDs are bound as strings, so a null resourceId or componentId throws
        // NullPointerException here.
        q.setParameter("resourceId", resourceId.toString());
        q.setParameter("componentId", componentId.toString());
        q.setParameter("status", status);
        
        return q.list();
    }
    
    /**
     * Serves both addEntry and removeEntry requests by selecting the live rows that match
     * resource, version and status.
     */
    private List<UUID> getRemovedIds(UUID resourceId, UUID versionId, String status) {
        Query q = getRemovedIdsQuery;
        if (q == null) {
            getRemovedIdsQuery = q = 
                session.createQuery(
                    "select e.id from ResourceInventoryEntry e " +
                    "where e.resourceId = :resourceId " +
                    "and e.versionId = :versionId " +
                    "and e.status = :status " +
                    "and e.ghostedDate = 0");
        }
        
        q.setParameter("resourceId", resourceId.toString());
        q.setParameter("versionId", versionId.toString());
        q.setParameter("status", status);
        
        return q.list();
    }
    
    /**
     * Serves removeEntriesForResource by selecting every live row of the resource, whatever its
     * component, version or status.
     */
    private List<UUID> getRemovedIdsForResource(UUID resourceId) {
        Query q = getRemovedIdsForResourceQuery;
        if (q == null) {
            getRemovedIdsForResourceQuery = q = 
                session.createQuery(
                    "select e.id from ResourceInventoryEntry e " +
                    "where e.resourceId = :resourceId " +
                    "and e.ghostedDate = 0");
        }
        
        q.setParameter("resourceId", resourceId.toString());
        
        return q.list();
    }
    
    /**
     * Serves removeEntriesForComponent by selecting every live row of the component, whatever its
     * resource, version or status.
     */
    private List<UUID> getRemovedIdsForComponent(UUID componentId) {
        Query q = getRemovedIdsForComponentQuery;
        if (q == null) {
            getRemovedIdsForComponentQuery = q = 
                session.createQuery(
                    "select e.id from ResourceInventoryEntry e " +
                    "where e.componentId = :componentId " +
                    "and e.ghostedDate = 0");
        }
        
        q.setParameter("componentId", componentId.toString());
        
        return q.list();
    }
    
    private List<UUID> getRemovedIdsForResourceAndComponent(UUID resourceId, UUID componentId) {
        Query q = getRemovedIdsForResourceAndComponentQuery;
        if (q == null) {
            getRemovedIdsForResourceAndComponentQuery = q = 
                session.createQuery(
                    "select e.id from ResourceInventoryEntry e " +
                    "where e.componentId = :componentId " +
                    "and e.resourceId = :resourceId " +
                    "and e.ghostedDate = 0");
        }
        
        q.setParameter("componentId", componentId.toString());
        q.setParameter("resourceId", resourceId.toString());
        
        return q.list();
    }
    
    /**
     * Builds the save list so that unique entries take precedence over plain ones, then saves what
     * survives.
     */
    private void createInventoryEntries() {
        Set<ResourceEntryWrapper> entrySet = new HashSet<ResourceEntryWrapper>();
        // Holds four-field wrappers of the unique entries, used only to test plain entries against
        // them.
        Set<ResourceEntryWrapper> uniqueSet = new HashSet<ResourceEntryWrapper>();
          
        if (newUniqueEntries != null) {
            for (ResourceInventoryEntry entry : newUniqueEntries) {
                // entrySet keeps the first of any unique entries that share component, resource
                // and status; unique entries (R, C, V1, S) followed by (R, C, V2, S) save only the
                // V1 entry, because HashSet.add leaves the existing element in place.
                entrySet.add(new UniqueResourceEntryWrapper(entry));
                uniqueSet.add(new ResourceEntryWrapper(entry));
            }
        }
        
        if (newEntries != null) {
            for (ResourceInventoryEntry entry : newEntries) {
                ResourceEntryWrapper newEntry = new ResourceEntryWrapper(entry);
                
                // a unique entry for the same component, version, resource and status wins
                if (!uniqueSet.contains(newEntry)) {
                    // With a unique entry (R, C, V1, S) recorded, a plain entry (R, C, V1, S) is
                    // skipped, while a plain entry (R, C, V2, S) is saved.
                    entrySet.add(newEntry);
                }
                else {
                    log.debug("Unique ResourceInventoryEntry collides with non-unique entry." +
                            " Skipping creation on non-unique entry.");
                    log.debug(String.format("Colliding entry component ID: %s", entry.getComponentId()));
                    log.debug(String.format("Colliding entry version ID: %s", entry.getVersionId()));
                    log.debug(String.format("Colliding entry resource ID: %s", entry.getResourceId()));
                    log.debug(String.format("Colliding entry status: %s", entry.getStatus()));
                    log.debug(String.format("Colliding entry request ID: %s", entry.getRequestId()));
                }
            }
        }
        
        // The HashSet's iteration order decides the save order, which need not match the order of
        // the add calls.
        for (ResourceEntryWrapper e : entrySet) {
            ResourceInventoryEntry entry = e.getEntry();
            session.save(entry);
            if (log.isDebugEnabled()) {
                log.debug("Saved new entry " + entry.getId());
            }
        }
    }
}
