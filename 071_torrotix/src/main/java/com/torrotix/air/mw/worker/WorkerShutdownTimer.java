package com.torrotix.air.mw.worker;

import com.torrotix.air.mw.common.ShutdownReason;

/**
 * Daemon thread that halts the JVM with the reason's code once the shutdown delay has passed,
 * so a hanging shutdown hook cannot keep the worker alive.
 */
public class WorkerShutdownTimer extends Thread {
    private final long delay;
    private final ShutdownReason reason;

    public WorkerShutdownTimer(long delay, ShutdownReason reason) {
        super("WorkerShutdownTimer");
        this.delay = delay;
        this.reason = reason;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delay);
        }
        catch (InterruptedException e) {
            return;
        }
        Runtime.getRuntime().halt(reason.getCode());
    }
}
