package com.torrotix.air.mw.worker;

/**
 * Thread group of the worker's threads: an uncaught throwable ends the worker with FATAL_ERROR.
 */
public class WorkerThreadGroup extends ThreadGroup {

    public WorkerThreadGroup() {
        super("Worker");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        super.uncaughtException(t, e);
        WorkerImplLauncher.getInstance().fatalError();
    }
}
