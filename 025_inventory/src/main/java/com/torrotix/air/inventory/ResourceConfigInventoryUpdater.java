/*
 * Collects resource config changes in memory and applies them once inside a Hibernate session.
 * Callers queue new entries with addEntry and whole-resource removals with
 * removeEntriesForResource, and nothing reaches the session until execute runs. execute flushes
 * pending work and gathers the ids of active entries (ghostedDate = 0) that match a new entry's
 * resource and path or a removed resource. It passes those ids to Ghoster and only then saves the
 * new entries. The session and two lazily built queries live on the instance, and the session
 * check lets each updater run at most once.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.Session;

public class ResourceConfigInventoryUpdater {
    private static final Logger log = Logger.getLogger(ResourceConfigInventoryUpdater.class);
    
    // -- Inner Classes
    //
    
    private static class Removed {
        /**
         * Only the resource id is kept, so a removal collects every active entry of that resource
         * whatever its path.
         */
        UUID resourceId;
        
        Removed(UUID resourceId) {
            this.resourceId = resourceId;
        }
    }
    
    // -- Fields
    //
    
    // entries to create
    private List<ResourceConfigInventoryEntry> newEntries;
    
    // resources whose active entries are to be ghosted
    private List<Removed> removed;
    
    // execution state
    private Session session;
    /**
     * Each query is created on first use and reused for every lookup in the same run, with its
     * parameters rebound before each list call.
     */
    private Query getRemovedIdsForNewEntryQuery;
    private Query getRemovedIdsForResourceQuery;
    
    // -- Initialization
    //

    ResourceConfigInventoryUpdater() {
    }
    
    // -- Updater Interface
    //
    
    public ResourceConfigInventoryEntry addEntry(UUID resourceId, String propSheetPath,
            int propSheetVersion, UUID requestId) {
        
        // The entry is only held in memory here and is saved later by execute.
        ResourceConfigInventoryEntry entry = new ResourceConfigInventoryEntry(resourceId,
                propSheetPath, propSheetVersion, requestId);
        
        // The lists stay null until something is queued, and execute treats null as nothing to do.
        if (newEntries == null) {
            newEntries = new ArrayList<ResourceConfigInventoryEntry>();
        }
        
        newEntries.add(entry);
        
        return entry;
    }
    
    public void removeEntriesForResource(UUID resourceId) {
        if (removed == null) {
            removed = new ArrayList<Removed>();
        }
        
        removed.add(new Removed(resourceId));
    }
    
    // -- Executor Interface
    //
    
    void execute(Session session) {
        // A non-null session marks a run. It is set before any work, so even a run that threw
        // cannot be repeated.
        if (this.session != null) {
            throw new IllegalStateException("Updater executed");
        }
        
        this.session = session;
        
        // prep session
        FlushMode oldFlushMode = session.getFlushMode();
        
        try {
            // MANUAL stops the select queries below from flushing on their own. The explicit flush
            // before them still makes earlier pending changes visible to those queries.
            session.setFlushMode(FlushMode.MANUAL);
            
            // flush pending changes before ghosting and adding entries
            session.flush();
            
            // Ids are collected before any save, so the new entries are never among those ghosted.
            // If both lists are null, the set is empty and Ghoster receives an empty collection.
            Collection<UUID> ids = getRemovedResourceConfigEntryIds();
            new Ghoster(log, ResourceConfigInventoryEntry.class, ids, session).ghost();
            
            createResourceConfigEntries(newEntries);
        }
        finally {
            // Restores the caller's flush mode whether the work succeeded or threw.
            session.setFlushMode(oldFlushMode);
        }
    }
    
    // -- Removals & Ghosts
    //
    
    private Collection<UUID> getRemovedResourceConfigEntryIds() {
        // The set merges duplicates: an active entry for resource r and path p that matches both a
        // new entry (r, p) and a removal of r is passed to Ghoster once.
        HashSet<UUID> ids = new HashSet<UUID>();
        
        if (newEntries != null) {
            for (ResourceConfigInventoryEntry e : newEntries) {
                ids.addAll(getRemovedIdsForNewEntry(e));
            }
        }
        
        if (removed != null) {
            for (Removed r : removed) {
                ids.addAll(getRemovedIdsForResource(r.resourceId));
            }
        }
        
        return ids;
    }
    
    private List<UUID> getRemovedIdsForNewEntry(ResourceConfigInventoryEntry entry) {
        Query q = getRemovedIdsForNewEntryQuery;
        
        if (q == null) {
            getRemovedIdsForNewEntryQuery = q = session.createQuery(
                "select e.id from ResourceConfigInventoryEntry e"
                + " where e.resourceId = :resourceId"
                + "       and e.propSheetPath = :propSheetPath"
                + "       and e.ghostedDate = 0"
            );
        }
        
        q.setParameter("resourceId", entry.getResourceId());
        q.setParameter("propSheetPath", entry.getPropSheetPath());
        
        // An active entry with the same resource and path as a queued entry is replaced by it, so
        // its id is collected for ghosting.
        return q.list();
    }
    
    private List<UUID> getRemovedIdsForResource(UUID resourceId) {
        Query q = getRemovedIdsForResourceQuery;
        
        if (q == null) {
            getRemovedIdsForResourceQuery = q = session.createQuery(
                "select e.id from ResourceConfigInventoryEntry e"
                + " where e.resourceId = :resourceId"
                + "       and e.ghostedDate = 0"
            );
        }
        
        q.setParameter("resourceId", resourceId.toString());
        
        return q.list();
    }
    
    // -- CUD
    //
    
    private void createResourceConfigEntries(List<ResourceConfigInventoryEntry> list) {
        // Null means addEntry was never called.
        if (list == null) {
            return;
        }
        
        for (ResourceConfigInventoryEntry e : list) {
            // Entries are saved in queue order. No flush follows in this class, so the rows reach
            // the database when the session is next flushed under the restored mode.
            session.save(e);
            
            if (log.isDebugEnabled()) {
                log.debug("Saved new entry " + e.getId());
            }
        }
    }
}
