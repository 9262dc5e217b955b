package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A caching dialogue store for speeding up access to an underlying 
 * persistent store.  
 */
public class CachingSaDialogueStore
extends BaseSaDialogueStore {
    /**
     * The key for setting the scale of the internal caches.
     */
    private static final String CACHE_SCALE_KEY =
        "com.torrotix.air.devilfish.common.CachingSaDialogueStore.cacheScale";
    
    /**
     * Default cache scale.
     */
    private static final int CACHE_SCALE_DEFAULT = 4;
    
    /**
     * The key for setting the capacity of the dialogue cache.
     */
    private static final String CACHE_SIZE_KEY =
        "com.torrotix.air.devilfish.common.CachingSaDialogueStore.cacheSize";
    
    /**
     * Default cache size.
     */
    private static final int CACHE_SIZE_DEFAULT = 10000;
    
    
    
    /**
     * Get the <code>int</code> cache scale setting from a system property.
     */
    static int getCacheScale() {
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number. The result is clamped to 0..30 so that 1 << scale stays a positive int: 31 would
        // give a negative segment count. The default of 4 gives 16 segments.
        int result = CACHE_SCALE_DEFAULT;
        result = Integer.getInteger(CACHE_SCALE_KEY, result).intValue();
        if (result < 0) {
            result = 0;
        }
        if (result > 30) {
            result = 30;
        }
        return result;
    }

    
    /**
     * Get the <code>int</code> cache size setting from a system property.
     */
    static int getCacheSize() {
        // Example: -1 becomes Integer.MAX_VALUE, which getSegmentSize reports back as unbounded.
        int result = CACHE_SIZE_DEFAULT;
        result = Integer.getInteger(CACHE_SIZE_KEY, result).intValue();
        // zero means default, negative means unbounded
        if (result == 0) {
            result = CACHE_SIZE_DEFAULT;
        }
        if (result < 0) {
            result = Integer.MAX_VALUE;
        }
        return result;
    }
    
    
    /**
     * Get the number of cache segments.
     */
    static int getSegmentCount() {
        // Always a power of two from 1 to 2^30; getCacheSegment relies on this for its bit mask.
        return (1 << getCacheScale());
    }
    
    
    /**
     * Get the size for cache segments.
     */
    static int getSegmentSize(int cacheSize) {
        // Integer.MAX_VALUE means unbounded, and the constructor then uses plain HashMaps. The
        // same applies to negative sizes and sizes near Integer.MAX_VALUE. Example: 10000 over 16
        // segments gives 625 entries per segment.
        int result = Integer.MAX_VALUE;
        int segmentCount = getSegmentCount();
        
        // check to avoid overflow
        if (cacheSize < 0 || cacheSize > Integer.MAX_VALUE - segmentCount + 1) {
            return result;
        }
        
        result = cacheSize / segmentCount;
        // Without this, a size below the segment count would round to 0 and every put would be
        // evicted at once. So 5 entries over 16 segments still allows 16 in total.
        if (cacheSize < segmentCount) {
            result = 1;
        }
        
        return result;
    }
    
    /**
     * A size-limited mapping to use as a cache.
     */
    static class SizeLimitedMap<K, V>
    extends LinkedHashMap<K, V> {
        /**
         * Serial version UID.
         */
        private static final long serialVersionUID = 1L;
        
        
        /**
         * The capacity of this map.
         */
        private final int maxSize;
        
        
        /**
         * Create the SizeLimitedMap.
         */
        SizeLimitedMap(int maxSize) {
            this.maxSize = maxSize;
        }
        
        
        /**
         * @see LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // LinkedHashMap calls this after each insert. In its default insertion order this
            // evicts the oldest stored entry, and reads do not refresh it. The map is not thread
            // safe; callers lock the segment.
            return size() > maxSize;
        }
    }

    /****    Fields    ****/
    
    /**
     * The persistent store.
     */
    private final SaDialogueStore permanentStore;
    
    /**
     * The cache segments.
     */
    private final Map<UUID, SaDialogue> [] segments;
    
    
    /****    Methods    ****/
    
    /**
     * Create the CachingSaDialogueStore.
     */
    public CachingSaDialogueStore(SaDialogueStore permanentStore) {
        this(permanentStore, getCacheSize());
    }
    
    
    /**
     * Create the CachingSaDialogueStore with a specific cache size..
     */
    @SuppressWarnings("unchecked")
    public CachingSaDialogueStore(SaDialogueStore permanentStore,
                                  int cacheSize) {
        this.permanentStore = permanentStore;
        int segmentSize = getSegmentSize(cacheSize);
        // Each segment is its own lock, so ids in different segments do not contend.
        this.segments = new Map[getSegmentCount()];
        for (int i = 0; i < segments.length; i++) {
            if (segmentSize == Integer.MAX_VALUE) {
                segments[i] = new HashMap<UUID, SaDialogue>();
            } else {
                segments[i] = new SizeLimitedMap<UUID, SaDialogue>(segmentSize);
            }
        }
    }


    /**
     * @see SaDialogueStore#storeDialogue(SaDialogue)
     */
    @Override
    @SuppressWarnings("synthetic-access")
    public void storeDialogue(SaDialogue dialogue)
    throws IOException {
        // The cache and the permanent store are updated under the same segment lock, so a
        // concurrent get cannot see one updated without the other.
        Map<UUID, SaDialogue> segment = getCacheSegment(dialogue.getDialogueId());
        // thread safe so that cache and permanent are always consistent 
        synchronized (segment) {
            segment.put(dialogue.getDialogueId(), dialogue);
            permanentStore.storeDialogue(dialogue);
            // The permanent store may point the dialogue at itself (the file store does). It is
            // re-pointed here so later saves through the dialogue pass through this cache.
            dialogue.setDialogueStore(this);
        }
    }
    

    /**
     * @see SaDialogueStore#removeDialogue(UUID)
     */
    @Override
    @SuppressWarnings("synthetic-access")
    public void removeDialogue(UUID dialogueId)
    throws IOException {
        Map<UUID, SaDialogue> segment = getCacheSegment(dialogueId);
        // thread safe so that cache and permanent are always consistent 
        synchronized (segment) {
            segment.remove(dialogueId);
            permanentStore.removeDialogue(dialogueId);
        }
    }
    

    /**
     * @see SaDialogueStore#getDialogue(UUID)
     */
    @Override
    @SuppressWarnings("synthetic-access")
    public SaDialogue getDialogue(UUID dialogueId)
    throws IOException {
        Map<UUID, SaDialogue> segment = getCacheSegment(dialogueId);
        // thread safe so that cache and permanent are always consistent 
        synchronized (segment) {
            // A null from the permanent store is not cached, so every lookup of an unknown id goes
            // to the permanent store again.
            SaDialogue dialogue = segment.get(dialogueId);
            
            if (dialogue == null) {
                dialogue = permanentStore.getDialogue(dialogueId);
                if (dialogue != null) {
                    dialogue.setDialogueStore(this);
                    segment.put(dialogueId, dialogue);
                }
            }
            else {
                // trace the load needed to keep trace data consistent.
                // when loading a dialogue, the load events needs
                // to be recorded.
                DevilfishPerfTracer tracer = 
                    DevilfishPerfTracerLookup.get();
                // A cache hit skips the permanent store's own load tracing, so the load pair is
                // emitted here to keep trace data the same as on a miss.
                tracer.willLoadDialogue(dialogueId);
                tracer.didLoadDialogue(dialogueId);
            }
            
            return dialogue;
        }
    }
    
    
    /**
     * Get the Cache segment for a specified UUID.
     */
    Map<UUID, SaDialogue> getCacheSegment(UUID uuid) {
        // Example: 16 segments give mask 15. The & keeps the index non-negative even for negative
        // hash codes.
        int mask = segments.length - 1;
        return segments[uuid.hashCode() & mask];
    }
    
    
    /**
     * Get the total size of the cache.  Mainly for unit testing.
     */
    @SuppressWarnings("synthetic-access")
    int size() {
        // Segments are locked one at a time, so the total is not an atomic snapshot under
        // concurrent use.
        int size = 0;
        for (Map<?, ?> segment : segments) {
            synchronized (segment) {
                size += segment.size();
            }
        }
        return size;
    }
}
