/*
 * Builds tracker entries that share the lock and transfer factory fixed here; create must run
 * while holding that lock, because the entry constructor checks it.
 */
package com.torrotix.air.agentrelay.codestation.cache;

class TrackerEntryFactory {
    
    private final TrackerLock trackerLock;
    private final XferFactory xferFactory;
    
    TrackerEntryFactory(TrackerLock trackerLock, XferFactory xferFactory) {
        Util.checkNull(trackerLock);
        Util.checkNull(xferFactory);
        this.trackerLock = trackerLock;
        this.xferFactory = xferFactory;
    }
    
    TrackerEntry create(ChunkId id) {
        return new TrackerEntry(trackerLock, id, xferFactory);
    }
}
