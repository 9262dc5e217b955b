/*
 * Lock support that grants every create and acquire request and does nothing on unlock, so each
 * loop pass upgrades a batch.
 */
package com.torrotix.air.upgrade;

public class ZeroLockUpgradeLockingSupport implements UpgraderLockingSupport {

    public boolean createLock() {
        return true;
    }

    public boolean tryAcquire() {
        return true;
    }

    public void unlock() {
        // NO-OP
    }

}
