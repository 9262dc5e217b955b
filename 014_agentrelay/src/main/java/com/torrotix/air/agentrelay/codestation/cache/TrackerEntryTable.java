package com.torrotix.air.agentrelay.codestation.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The tracker entry table contains tracker entries.  Cached entries are linked
 * in LRU order.  The table also include non-cached entries, such as
 * transferring and pinned entries.
 */
class TrackerEntryTable {

    private static final Logger log = Logger.getLogger(TrackerEntryTable.class);
    
    private final CacheConfig config;
    private final TrackerLock trackerLock;
    private final CacheMetaFile metaFile;
    private final Map<ChunkId, TrackerEntry> id2entry;
    /**
     * A LinkedHashSet iterates in insertion order. Because addLru appends, the entry added longest
     * ago comes first.
     */
    private final LinkedHashSet<TrackerEntry> lruEntries;
    
    TrackerEntryTable(CacheConfig config, TrackerLock trackerLock, CacheMetaFile metaFile) {
        Util.checkNull(config);
        Util.checkNull(trackerLock);
        Util.checkNull(metaFile);
        this.config = config;
        this.trackerLock = trackerLock;
        this.metaFile = metaFile;
        this.id2entry = new HashMap<ChunkId, TrackerEntry>();
        this.lruEntries = new LinkedHashSet<TrackerEntry>();
    }
    
    /**
     * Removes all tracker entries that are not in the cached state.
     * 
     * @return true if uncached entries were removed
     */
    boolean removeUncachedEntries() {
        trackerLock.checkHoldsTrackerLock();
        boolean changed = false;
        for (Iterator<TrackerEntry> i = id2entry.values().iterator(); i.hasNext();) {
            TrackerEntry e = i.next();
            // Only the map is pruned. The LRU set holds cached entries only, so it needs no change
            // here.
            if (!e.cached()) {
                changed = true;
                i.remove();
            }
        }
        return changed;
    }
    
    /**
     * Adds an entry to the LRU list.
     * 
     * @param entry entry to add
     */
    void addLru(TrackerEntry entry) {
        Util.checkNull(entry);
        trackerLock.checkHoldsTrackerLock();
        
        Util.check(!entry.pinned(), "adding pinned entry to LRU list: entry=%s", entry);
        Util.check(!entry.failed(), "adding failed entry to LRU list: entry=%s", entry);
        Util.check(!entry.transferring(), "adding transferring entry to LRU list: entry=%s", entry);
        Util.check(entry.cached(), "adding uncached entry to LRU list: entry=%s", entry);
        
        // The meta file is updated before the insert. If the access-time check fails, neither the
        // file nor the set changes.
        metaFile.updateLastAccessTime(entry.id(), entry.lastAccessTime());
        
        boolean added = lruEntries.add(entry);
        // Adding an entry that is already on the list is treated as a bug, not ignored.
        Util.check(added, "LRU set already contains entry: entry=%s", entry);
    }
    
    /**
     * Removes an entry from the LRU list;
     * 
     * @param entry entry to remove
     */
    void removeLru(TrackerEntry entry) {
        Util.checkNull(entry);
        trackerLock.checkHoldsTrackerLock();
        
        boolean removed = lruEntries.remove(entry);
        Util.check(removed, "LRU set missing entry: entry=%s", entry);
    }
    
    /**
     * Initializes the LRU entries collection based on the contents of the main
     * entry list.
     */
    void initLruEntries() {
        trackerLock.checkHoldsTrackerLock();
        lruEntries.clear();
        List<TrackerEntry> entries = id2entry.values().stream()
            .filter(e -> e.cached() && !e.pinned() && !e.transferring())
            .collect(Collectors.toCollection(ArrayList::new));
        // Only cached, unpinned, non-transferring entries are added, in LruOrder.
        Collections.sort(entries, new LruOrder());
        lruEntries.addAll(entries);
    }

    /**
     * Adds an entry to the tracker entry table.
     * 
     * @param entry the entry to add
     */
    void add(TrackerEntry entry) {
        Util.checkNull(entry);
        trackerLock.checkHoldsTrackerLock();
        
        // Only an entry with no state may be added. put replaces any entry already mapped to the
        // same chunk.
        Util.checkEx(!entry.failed(), entry.error(), "entry is failed: entry=%s", entry);
        Util.check(!entry.cached(), "entry is cached: entry=%s", entry);
        Util.check(!entry.transferring(), "entry is transferring: entry=%s", entry);

        id2entry.put(entry.id(), entry);
    }
    
    /**
     * Removes an entry from the tracker entry table.
     * 
     * @param entry the entry to remove
     */
    void remove(TrackerEntry entry) {
        Util.checkNull(entry);
        trackerLock.checkHoldsTrackerLock();

        Util.check(!entry.cached(), "entry is cached: entry=%s", entry);
        Util.check(!entry.transferring(), "entry is transferring: entry=%s", entry);

        // The two-argument remove deletes the mapping only if it still points to this entry. A
        // newer entry for the same chunk is left in place.
        id2entry.remove(entry.id(), entry);
    }

    /**
     * Returns the tracker entry mapped to the given chunk.
     * 
     * @param id the chunk ID
     * @return the tracker entry or null
     */
    TrackerEntry get(ChunkId id) {
        Util.checkNull(id);
        trackerLock.checkHoldsTrackerLock();
        return id2entry.get(id);
    }
    
    /**
     * Clears the tracker entry table.
     */
    void clear() {
        trackerLock.checkHoldsTrackerLock();
        id2entry.clear();
        lruEntries.clear();
    }
    
    /**
     * Returns the number of tracker entries.
     * 
     * @return the count
     */
    int size() {
        trackerLock.checkHoldsTrackerLock();
        return id2entry.size();
    }
    
    /**
     * Returns the LRU entries maintained by this object.  All entries are in
     * the cached state.
     * 
     * @return the LRU entries
     */
    Collection<TrackerEntry> lruEntries() {
        trackerLock.checkHoldsTrackerLock();
        // Returns the live set, so any change by the caller changes the table.
        return lruEntries;
    }
    
    /**
     * Returns the tracker entries, including pinned entries.
     * 
     * @return the entries
     */
    Collection<TrackerEntry> entries() {
        trackerLock.checkHoldsTrackerLock();
        // Returns a live view of the map's values.
        return id2entry.values();
    }
    
    /**
     * Returns a new meta-file snapshot for the tracker entries, including
     * pinned entries.
     * 
     * @return the snapshot
     */
    List<CacheMetaFile.Row> snapshot() {
        trackerLock.checkHoldsTrackerLock();
        return CacheMetaFile.snapshot(id2entry.values());
    }
    
    /**
     * Only when checking is enabled and the table is over its limit: a purge must have emptied the
     * LRU list and left only pinned entries.
     */
    void checkCacheSize() {
        trackerLock.checkHoldsTrackerLock();
        
        if (config.isCheckTracker() && (size() > config.getMaxChunks())) {
            Util.check(lruEntries.isEmpty(), "oversize and lru list not empty");
            for (TrackerEntry e : id2entry.values()) {
                Util.check(e.pinned(), "unpurged purgeable chunk: chunk=%s", e.id());
            }
        }
    }
    
    void checkInvariants() {
        trackerLock.checkHoldsTrackerLock();
        
        if (config.isCheckTracker()) {
        
            lruEntries.forEach(e -> {
                Util.check(e.cached(), "LRU entry not cached");
                Util.check(!e.pinned(), "LRU entry pinned");
            });
            
            // ensure the unique LRU entries
            int nDistinctLruIds = lruEntries.stream()
                .map(TrackerEntry::id)
                .collect(Collectors.toCollection(
                    () -> new HashSet<>(Math.max((int)(lruEntries.size()/.75f) + 1, 16))))
                .size();
            
            Util.check(nDistinctLruIds == lruEntries.size(), "LRU entries non-unique");
            
            // unique entry set
            Set<TrackerEntry> entrySet = new HashSet<TrackerEntry>(id2entry.values());
            Util.check(entrySet.size() == size(), "non unique entry");
            Util.check(entrySet.containsAll(lruEntries), "LRU set contains foreign entries");

            // audit the tracker table for bad states
            for (TrackerEntry e : id2entry.values()) {
                // no failed entries are retained in the table
                Util.check(!e.failed(), "failed entry in tracker table: chunk=%s", e.id());
                
                // sanity check: entry is either cached or transferring
                Util.check(e.cached() ^ e.transferring(), "inconsistent tracker: chunk=%s cached=%s xfer=%s", e.id(), e.cached(), e.transferring());
            }
            
            // check below unpurgeable conditions if tracker table is oversize
            if (size() > config.getMaxChunks()) {
                checkCacheSize();
            }
            else {
                // all entries are on the LRU list or pinned, but not both
                for (TrackerEntry e : id2entry.values()) {
                    Util.check(
                        (lruEntries.contains(e) || e.pinned()) &&
                        (!lruEntries.contains(e) || !e.pinned()),
                        "unpurged purgeable chunk: chunk=%s size=%d max=%d",
                        e.id(), size(), config.getMaxChunks());
                }
            }
        }
    }
    
    void checkIdleTracker() {
        trackerLock.checkHoldsTrackerLock();
        
        // Only the first problem becomes the failure, but every pin leak is logged.
        RuntimeException fail = null;
        for (TrackerEntry e : id2entry.values()) {
            if ((!e.cached()) && (fail == null)) {
                fail = new RuntimeException("uncached entries: chunk=" + e.id());
            }
            if (e.transferring() && (fail == null)) {
                fail = new RuntimeException("transferring entries: chunk=" + e.id());
            }
            if (e.pins() > 0) {
                if (fail == null) {
                    fail = new RuntimeException("pin leak: chunk=" + e.id());
                }
                log.warn(String.format("pin leak: chunk=%s pins=%d", e.id(), e.pins()));
            }
        }
        
        if (fail != null) {
            Util.dieOnBug(fail);
        }
    }
}
