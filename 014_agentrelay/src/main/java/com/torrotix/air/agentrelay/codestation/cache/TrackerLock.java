/*
 * Guards tracker state with one ReentrantLock: lockTracker acquires it, runs any invariant check,
 * and returns an Unlocker whose close reruns the check and then releases. Ownership is only
 * asserted when locking checks are configured.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The tracker lock is a basic wrapper around a <code>ReentrantLock</code>.
 */
class TrackerLock {

    private final CacheConfig config;
    private final ReentrantLock trackerLock;
    private Runnable invariantCheck;
    
    TrackerLock(CacheConfig config) {
        Util.checkNull(config);
        this.config = config;
        this.trackerLock = new ReentrantLock();
    }
    
    void checkHoldsTrackerLock() {
        if (config.isCheckLocking()) {
            Util.check(trackerLock.isHeldByCurrentThread(), "not holding tracker lock");
        }
    }
    
    Unlocker lockTracker() {
        // A thread locking twice is treated as a bug, even though the lock is reentrant.
        Util.check(!trackerLock.isHeldByCurrentThread(), "recursive lock");
        
        trackerLock.lock();
        try {
            if (invariantCheck != null) {
                invariantCheck.run();
            }
            return this::unlockTracker;
        }
        catch (Throwable t) { 
            Util.dieOnJvmError(t);
            trackerLock.unlock();
            throw t;
        }
    }
    
    void setInvariantCheck(Runnable invariantCheck) {
        // The old check runs on entry and the new one on close.
        try (Unlocker u = lockTracker()) {
            this.invariantCheck = invariantCheck;
        }
    }
    
    private void unlockTracker() {
        try {
            if (invariantCheck != null) {
                invariantCheck.run();
            }
        }
        finally {
            trackerLock.unlock();
        }
    }
}
