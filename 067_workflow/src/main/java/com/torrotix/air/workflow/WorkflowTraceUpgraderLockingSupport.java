package com.torrotix.air.workflow;

/**
 * Locking support for the workflow trace upgrader.
 */
public interface WorkflowTraceUpgraderLockingSupport {

    /**
     * Lazy init/create the lock.
     * 
     * @return true if the lock is created.
     */
    boolean createLock();

    /**
     * Try to acquire the lock.
     * 
     * @return true if the lock is locked.
     */
    boolean tryAcquire();

    /**
     * Unlocks the lock.
     */
    void unlock();

}
