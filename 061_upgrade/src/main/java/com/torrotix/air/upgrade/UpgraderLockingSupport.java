/*
 * Lock hooks the upgrade loop calls: create once, try each pass, unlock.
 */
package com.torrotix.air.upgrade;

public interface UpgraderLockingSupport {

    public boolean createLock();

    public boolean tryAcquire();

    public void unlock();
}
