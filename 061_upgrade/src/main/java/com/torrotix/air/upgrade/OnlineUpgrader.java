/*
 * Runnable lifecycle contract for background upgraders: start, stop, report progress, await
 * shutdown.
 */
package com.torrotix.air.upgrade;

public interface OnlineUpgrader extends Runnable {

    public void start();

    public void stop();
    
    public abstract void logRecordsLeftToUpgrade();
    
    public void awaitShutdown(long timeout) throws InterruptedException;

}
