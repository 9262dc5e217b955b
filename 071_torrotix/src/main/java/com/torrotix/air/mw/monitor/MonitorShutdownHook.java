package com.torrotix.air.mw.monitor;

/**
 * JVM shutdown hook of the monitor: asks the worker to shut down, waits for it (the monitor
 * terminates it after its shutdown delay) and makes sure it is gone.
 */
public class MonitorShutdownHook extends Thread {
    private final Monitor monitor;

    public MonitorShutdownHook(Monitor monitor) {
        super("MonitorShutdownHook");
        this.monitor = monitor;
    }

    public void install() {
        Runtime.getRuntime().addShutdownHook(this);
    }

    public void uninstall() {
        try {
            Runtime.getRuntime().removeShutdownHook(this);
        }
        catch (IllegalStateException e) {
            // the JVM is already shutting down and runs this hook
        }
    }

    @Override
    public void run() {
        try {
            monitor.shutdownWorker();
            monitor.waitForWorkerShutdown();
        }
        catch (InterruptedException e) {
            // terminate below
        }
        catch (IllegalStateException e) {
            // no worker was started
            return;
        }
        monitor.terminateWorker();
    }
}
