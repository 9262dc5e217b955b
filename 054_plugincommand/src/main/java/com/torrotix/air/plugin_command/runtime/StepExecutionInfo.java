package com.torrotix.air.plugin_command.runtime;

import java.util.UUID;

/**
 * One run of a step: the shell helper keys its processes by it, callers lock on it while
 * aborting, and awaitTermination waits for the run between startRun and endRun to end.
 */
public class StepExecutionInfo {

    private final UUID id;

    private boolean aborted = false;

    private boolean running = false;

    public StepExecutionInfo(UUID id) {
        this.id = id;
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    public synchronized void abort() {
        aborted = true;
    }

    /**
     * @return false when the step was aborted before it started; it must not run then
     */
    public synchronized boolean startRun() {
        if (aborted) {
            return false;
        }
        running = true;
        return true;
    }

    public synchronized void endRun() {
        running = false;
        notifyAll();
    }

    public synchronized void awaitTermination() throws InterruptedException {
        while (running) {
            wait();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StepExecutionInfo && id.equals(((StepExecutionInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "StepExecutionInfo(" + id + ")";
    }
}
