package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Write-through cache in front of a permanent dialogue store. Entries are split across segments,
 * and each segment is locked on its own monitor, so ids in different segments do not contend.
 */
public class CachingSaDialogueStore extends BaseSaDialogueStore {

    /**
     * This constant is the key for use in a System Property to configure
     * the number of cache segments.  If the property is changed, it
     * will take effect only once an instance of the CachingSaDialogueStore
     * has been created.  The value for the property is anticipated to be an
     * integer, the base 2 logarithm of the segment count, valid values are
     * from 0 - 30, and the default when no property is present is 4, for a
     * count of 16 segments.
     */
    private static final String
        CACHE_SCALE_KEY = CachingSaDialogueStore.class.getName()
            + ".cacheScale";

    /**
     * If no override is found for CACHE_SCALE_KEY, this value will be
     * used to configure the cache scale.  This implies 1 << needs be
     * done.
     */
    private static final int CACHE_SCALE_DEFAULT = 4;

    /**
     * This constant is the key for use in a System Property to configure
     * the number of entries in the cache.  If the property is changed, it
     * will take effect only once an instance of the CachingSaDialogueStore
     * has been created.  If the value is zero, then the CACHE_SIZE_DEFAULT
     * will be used.
     */
    private static final String
        CACHE_SIZE_KEY = CachingSaDialogueStore.class.getName()
            + ".cacheSize";

    /**
     * If no override is found for CACHE_SIZE_KEY, this value will be
     * used to configure the cache size.
     */
    private static final int CACHE_SIZE_DEFAULT = 10000;

    /**
     * Integer.getInteger falls back to the default when the property is missing or not an integer.
     * Clamping to 0..30 keeps 1 << scale a positive int; 1 << 31 would be negative.
     */
    static int getCacheScale() {
        int result = Integer.getInteger(CACHE_SCALE_KEY, CACHE_SCALE_DEFAULT);
        if (result < 0) result = 0;
        if (result > 30) result = 30;
        return result;
    }

    /**
     * Zero selects the default. Any negative value means unbounded: getSegmentSize then returns
     * Integer.MAX_VALUE, and the segments become plain HashMaps.
     */
    static int getCacheSize() {
        int result = Integer.getInteger(CACHE_SIZE_KEY, CACHE_SIZE_DEFAULT);
        if (result == 0) result = CACHE_SIZE_DEFAULT;
        if (result < 0) result = Integer.MAX_VALUE;
        return result;
    }

    static int getSegmentCount() {
        return 1 << getCacheScale();
    }

    /**
     * Returns Integer.MAX_VALUE to signal no limit, also for sizes too close to it. Integer
     * division drops the remainder, e.g. 10000 / 16 = 625 per segment. A size below the segment
     * count still gives 1 per segment, so cacheSize 5 with 16 segments can cache up to 16 entries.
     */
    static int getSegmentSize(int cacheSize) {
        int segmentCount = getSegmentCount();
        if (cacheSize < 0
            || cacheSize > Integer.MAX_VALUE - segmentCount + 1) {
            return Integer.MAX_VALUE;
        }
        if (cacheSize < segmentCount) return 1;
        return cacheSize / segmentCount;
    }

    /**
     * Insertion-ordered LinkedHashMap that drops its eldest entry once a put takes it past
     * maxSize. Reads do not reorder entries, so eviction is first-in-first-out.
     */
    static class SizeLimitedMap<K, V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 1L;
        private final int maxSize;
        SizeLimitedMap(int maxSize) {
            this.maxSize = maxSize;
        }
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return this.size() > this.maxSize;
        }
    }

    /**
     * A store to use for persistent storage of dialogues.
     */
    private final SaDialogueStore permanentStore;

    /**
     * The cache for the non-persistent storage of dialogues.  This
     * cache is segmented to avoid thread lock contention problems,
     * although the number of segments may need to be adjusted depending
     * on the server configuration.
     */
    private final Map<UUID,SaDialogue>[] segments;

    /**
     * Creates a new instance with a default configured maximum cache size.
     */
    public CachingSaDialogueStore(SaDialogueStore permanentStore) {
        this(permanentStore, getCacheSize());
    }

    /**
     * Create a new instance with the caller configured cache size.  The
     * cache size is split among several segments.  The maximum
     * total cache size is not simply deterministic based on the number
     * of segments created, i.e. if the current configuration has some number
     * of segments and this value is five more than that number, the
     * resulting segment sizes will be one each.  If the current configuration
     * is changed so that the number of segments is then four more than this
     * value and the same main constructor is called with the same value, it
     * is possible that more than five entries could be cached without actual
     * persistent locations being used.
     *
     * @param cacheSize is the number of dialogues to cache.
     */
    public CachingSaDialogueStore(SaDialogueStore permanentStore,
            int cacheSize) {
        super();
        this.permanentStore = permanentStore;
        int segmentSize = getSegmentSize(cacheSize);
        // The length is always a power of two, which the mask in getCacheSegment relies on.
        segments = new Map[getSegmentCount()];
        for (int i = 0; i < segments.length; i++) {
            // The unbounded marker from getSegmentSize gets a map with no eviction.
            if (segmentSize == Integer.MAX_VALUE) {
                segments[i] = new HashMap<UUID,SaDialogue>();
            }
            else {
                segments[i] = new SizeLimitedMap<UUID,SaDialogue>(segmentSize);
            }
        }
    }

    @Override
    public void storeDialogue(SaDialogue dialogue) throws IOException {
        // Transient dialogues are never cached or persisted, and their store is not set.
        if (!dialogue.isTransientDialogue()) {
            Map<UUID,SaDialogue> segment
                = this.getCacheSegment(dialogue.getDialogueId());
            // The cache and the permanent write happen under one segment lock, so operations on
            // the same id reach both in the same order. The permanent store's I/O blocks every id
            // in this segment. If it throws, the entry stays cached and setDialogueStore is not
            // called.
            synchronized (segment) {
                segment.put(dialogue.getDialogueId(), dialogue);
                this.permanentStore.storeDialogue(dialogue);
                dialogue.setDialogueStore(this);
            }
        }
    }

    @Override
    public void removeDialogue(UUID dialogueId)
            throws IOException {
        Map<UUID,SaDialogue> segment
            = this.getCacheSegment(dialogueId);
        synchronized (segment) {
            segment.remove(dialogueId);
            this.permanentStore.removeDialogue(dialogueId);
        }
    }

    @Override
    public SaDialogue getDialogue(UUID dialogueId)
            throws IOException {
        SaDialogue result;
        Map<UUID,SaDialogue> segment
            = this.getCacheSegment(dialogueId);
        // A miss loads under the lock, so a second caller for the same id finds the cached copy. A
        // null result is not cached, so an absent id reaches the permanent store on every call.
        synchronized (segment) {
            result = segment.get(dialogueId);
            if (result == null) {
                result = this.permanentStore.getDialogue(dialogueId);
                if (result != null) {
                    result.setDialogueStore(this);
                    segment.put(dialogueId, result);
                }
            }
            else {
                // Cache hits still report a load to the tracer, with nothing between the two
                // calls.
                DevilfishPerfTracer tracer =
                        DevilfishPerfTracerLookup.get();
                tracer.willLoadDialogue(dialogueId);
                tracer.didLoadDialogue(dialogueId);
            }
        }
        return result;
    }

    /**
     * Picks the segment from the low bits of the hash, e.g. 16 segments give mask 15 and use the
     * low 4 bits.
     */
    Map<UUID,SaDialogue> getCacheSegment(UUID dialogueId) {
        int mask = this.segments.length - 1;
        return this.segments[dialogueId.hashCode() & mask];
    }

    /**
     * Segments are locked one at a time, so the total is not a consistent snapshot under
     * concurrent changes.
     */
    int size() {
        int result = 0;
        for (Map<?,?> segment : this.segments) {
            synchronized (segment) {
                result += segment.size();
            }
        }
        return result;
    }
}
