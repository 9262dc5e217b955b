/*
 * Enforces the configured chunk limit by evicting idle cached chunks in the order the LRU listing
 * yields them. Each evicted chunk is removed from the table, the chunk cache and the metafile.
 * Callers must hold the tracker lock.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.util.Iterator;

class TrackerCacheSpaceManager {

    private final CacheConfig config;
    private final TrackerLock trackerLock;
    private final TrackerEntryTable entryTable;
    private final ChunkCache cache;
    private final CacheMetaFile metaFile;

    TrackerCacheSpaceManager(CacheConfig config, TrackerLock trackerLock, TrackerEntryTable entryTable, ChunkCache cache, CacheMetaFile metaFile) {
        Util.checkNull(config);
        Util.checkNull(trackerLock);
        Util.checkNull(entryTable);
        Util.checkNull(cache);
        Util.checkNull(metaFile);

        this.config = config;
        this.trackerLock = trackerLock;
        this.entryTable = entryTable;
        this.cache = cache;
        this.metaFile = metaFile;
    }

    void freeCacheSpace() throws IOException {
        trackerLock.checkHoldsTrackerLock();

        int size = entryTable.size();
        long maxChunks = this.config.getMaxChunks();
        if (size > maxChunks) {
            final Iterator<TrackerEntry> i = entryTable.lruEntries().iterator();
            // Only LRU entries are evicted; pinned or transferring ones are not, so the limit can
            // stay exceeded. Example: with a maximum of 100, a size of 103 and two LRU entries,
            // both entries go and the size ends at 101.
            while (size > maxChunks && i.hasNext()) {
                final TrackerEntry entry = i.next();
                i.remove();
                entry.setCached(false);
                entryTable.remove(entry);
                cache.removeChunk(entry.id());
                metaFile.removeRow(entry.id());
                --size;
            }
        }

        entryTable.checkCacheSize();
    }
}
