package com.torrotix.air.agentrelay.codestation.cache;

import org.apache.log4j.Logger;

/**
 * Tracker entries are mutable.
 */
class TrackerEntry {

    private static final Logger log = Logger.getLogger(TrackerEntry.class);
    
    private final TrackerLock trackerLock;
    private final ChunkId id;
    private final XferFactory xferFactory;

    private long lastAccessTime;
    private int pins;
    private boolean cached;
    private Xfer xfer;
    private Throwable error;

    /**
     * The caller must already hold the tracker lock.
     */
    TrackerEntry(TrackerLock trackerLock, ChunkId id, XferFactory xferFactory) {
        trackerLock.checkHoldsTrackerLock();
        Util.checkNull(id);
        Util.checkNull(xferFactory);
        this.trackerLock = trackerLock;
        this.id = id;
        this.xferFactory = xferFactory;
    }
    
    @Override
    public String toString() {
        // Reads fields directly, without the lock check, because check failure messages format the
        // entry.
        return String.format("TrackerEntry{id=%s cached=%s xfer=%s pins=%d lastAccess=%d}", 
            id, cached, xfer != null, pins, lastAccessTime);
    }
    
    /**
     * Identifies the entry's chunk (final).
     * 
     * @return chunk identifier
     */
    ChunkId id() {
        return id;
    }
    
    /**
     * Returns the last access time of the cache entry.
     * 
     * @return time in milliseconds
     */
    long lastAccessTime() {
        trackerLock.checkHoldsTrackerLock();
        // Valid only for a cached entry with a positive time. finishXfer sets the time when a
        // transfer succeeds.
        Util.check(cached && (lastAccessTime > 0), "last access time not set: entry=%s", this);
        return lastAccessTime;
    }
    
    /**
     * Sets the last access time of the cache entry.
     * 
     * @param lastAccessTime time in milliseconds
     */
    void setLastAccessTime(long lastAccessTime) {
        trackerLock.checkHoldsTrackerLock();
        Util.check(lastAccessTime > 0, "invalid access time: t=" + lastAccessTime);
        this.lastAccessTime = lastAccessTime;
    }
    
    /**
     * Returns the current pin count of the cache entry.
     * 
     * @return pin count
     */
    int pins() {
        trackerLock.checkHoldsTrackerLock();
        return pins;
    }
    
    /**
     * Returns true if the cache entry is pinned.
     * 
     * @return pinned indicator 
     */
    boolean pinned() {
        trackerLock.checkHoldsTrackerLock();
        // A transfer in progress counts as a pin, even when the pin count is zero.
        return (pins > 0) || (xfer != null);
    }
    
    /**
     * Increments the pin count of the cache entry.
     */
    void incPins() {
        trackerLock.checkHoldsTrackerLock();
        // A negative count means the decrements and increments got out of step.
        Util.check(pins >= 0, "incPins: invariant broken: chunk=%s pins=%d", id, pins);
        pins++;
    }
    
    /**
     * Decrements the pin count of the cache entry.
     */
    void decPins() {
        trackerLock.checkHoldsTrackerLock();
        Util.check(pins > 0, "decPins: invariant broken: chunk=%s pins=%d", id, pins);
        pins--;
    }
    
    /**
     * Returns true if the cache entry is cached.
     * 
     * @return cached indicator (non-null)
     */
    boolean cached() {
        trackerLock.checkHoldsTrackerLock();
        return cached;
    }
    
    /**
     * Returns true if the cache entry is transferring.
     * 
     * @return transferring indicator (non-null)
     */
    boolean transferring() {
        trackerLock.checkHoldsTrackerLock();
        return xfer != null;
    }
    
    /**
     * Returns true if the cache entry has failed.
     * 
     * @return failed indicator (non-null)
     */
    boolean failed() {
        trackerLock.checkHoldsTrackerLock();
        return error != null;
    }
    
    /**
     * Sets the cached state of the cache entry.
     * 
     * @param cached the new cached state
     */
    void setCached(boolean cached) {
        trackerLock.checkHoldsTrackerLock();
        this.cached = cached;
    }
    
    /**
     * Returns the entry's pending transfer.
     * 
     * @return pending transfer or null
     */
    Xfer xfer() {
        trackerLock.checkHoldsTrackerLock();
        return xfer;
    }
    
    /**
     * Returns the entry's failure, if any.
     * 
     * @return error or null
     */
    Throwable error() {
        trackerLock.checkHoldsTrackerLock();
        return error;
    }
    
    /**
     * Initiates a transfer.
     * 
     * @return new transfer
     */
    Xfer initXfer() {
        trackerLock.checkHoldsTrackerLock();
        // These checks require the entry to be in none of the three states, so after the call
        // transferring is its only state.
        Util.check(xfer == null, "transfer in progress: chunk=%s", id);
        Util.check(error == null, "already failed: chunk=%s", id);
        Util.check(!cached, "already cached: chunk=%s", id);
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Init xfer: chunk=%s", id));
        }
        
        // The factory receives this entry, so the transfer can report back through finishXfer.
        xfer = xferFactory.create(this);
        return xfer;
    }
    
    /**
     * Cancels a transfer.
     */
    void cancelXfer() {
        trackerLock.checkHoldsTrackerLock();
        Util.check(xfer != null, "transfer not in progress: chunk=%s", id);
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cancel xfer: chunk=%s", id));
        }
        
        // The entry goes back to having no state, as it was before initXfer. The invariant is not
        // checked because none of the three states now holds.
        xfer = null;
    }
    
    /**
     * Finishes a transfer, either successfully or not.
     * 
     * @param error the transfer error or null if the transfer was successful
     * @return the old transfer
     */
    Xfer finishXfer(Throwable error) {
        trackerLock.checkHoldsTrackerLock();
        Util.check(xfer != null, "no transfer in progress: chunk=%s", id);
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Finish xfer: chunk=%s", id));
        }

        // xfer is cleared before cached or error is set, so exactly one state holds when the
        // invariant runs.
        Xfer x = xfer;
        xfer = null;
        
        if (error == null) {
            cached = true;
            // Successful transfers start with the current time, which satisfies the positive-time
            // rule in lastAccessTime().
            lastAccessTime = System.currentTimeMillis();
        }
        else {
            this.error = error;
        }

        checkStateInvariant();
        return x;
    }
    
    /**
     * Fails a cached entry.
     * 
     * @param error the failure reason
     */
    void failCachedEntry(Throwable error) {
        trackerLock.checkHoldsTrackerLock();
        Util.check(error != null, "failing with null error: chunk=%s", id);
        Util.check(xfer == null, "transfer in progress: chunk=%s", id);

        // Only the first error is kept. A repeat call leaves the entry as it is.
        if (this.error == null) {
            this.error = error;
            this.cached = false;
        }

        checkStateInvariant();
    }
    
    /**
     * Requires exactly one state. Example: cached=true with failed=true gives n=2 and fails. Not
     * valid for a fresh entry, where n=0.
     */
    void checkStateInvariant() {
        trackerLock.checkHoldsTrackerLock();
        
        int n = 0;
        
        if (cached()) {
            n++;
        }
        if (failed()) {
            n++;
        }
        if (transferring()) {
            n++;
        }
        
        Util.check(n == 1, "broken tracker entry state invariant: chunk=%s cached=%s failed=%s xfer=%s", id, cached(), failed(), transferring());
    }
}
