/*
 * Polls for a shutdown file and stops a service when the file appears. The thread first deletes
 * any stale file, then sleeps millisBetweenChecks at a time until the file exists or the thread is
 * interrupted. In finally it deletes the file and calls stop, so the service is stopped after an
 * interrupt or an error as well. The constructor rejects null arguments and intervals under 500 ms
 * with IllegalStateException.
 */
package com.torrotix.air.agentrelay;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownMonitor
    extends Thread {

    private static final Logger log = LoggerFactory.getLogger(ShutdownMonitor.class);

    private final File shutdownFile;
    private final Service stopService;
    private final long millisBetweenChecks;

    public ShutdownMonitor(final File shutdownFile,
            final Service stopService,
            final long millisBetweenChecks) {
        if (shutdownFile == null) {
            throw new IllegalStateException("A non-null shutdownFile must be associated with this ShutdownMonitor.");
        }
        if (stopService == null) {
            throw new IllegalStateException("A service must be provided to be stopped.");
        }
        if (millisBetweenChecks < 500) {
            throw new IllegalStateException("millisBetweenChecks must be at least 500.");
        }

        this.shutdownFile = shutdownFile;
        this.stopService = stopService;
        this.millisBetweenChecks = millisBetweenChecks;
    }

    @Override
    public void run() {
        log.info("ShutdownMonitor enabled.");
        // Removes a file left over from an earlier run, so it cannot trigger an immediate stop.
        clearExistingShutdownFile();
        try {
            waitForShutdownRequest();
        }
        catch (Exception e) {
            log.error(e.getMessage());
        }
        finally {
            clearExistingShutdownFile();
            // In Main the service is the AgentRelay, whose stop releases the latch that main waits
            // on.
            stopService.stop();
            log.info("ShutdownMonitor completed.");
        }

    }

    protected void clearExistingShutdownFile() {
        // delete returns false when no file exists, so nothing is logged in that case.
        if (shutdownFile.delete()) {
            if (log.isInfoEnabled()) {
                log.info("Successfully deleted existing shutdown file '" + shutdownFile.getAbsolutePath() + "'.");
            }
        }
    }

    protected void waitForShutdownRequest() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Waiting " + millisBetweenChecks + " ms for the existence of '" 
                    + shutdownFile.getAbsolutePath() + "'.");
            }
            // interrupted() clears the flag when it reads it. With the 1000 ms interval used by
            // Main, a new file is noticed up to about a second after it appears.
            while (!shutdownFile.exists() && !interrupted()) {
                Thread.sleep(millisBetweenChecks);
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt status that was cleared when the exception was thrown.
            Thread.currentThread().interrupt();
            if (log.isWarnEnabled()) {
                log.warn("Thread " + this.getName() + " has been interrupted.");
            }
        }
    }

    @Override
    public String toString() {
        return "ShutdownMonitor";
    }
}
