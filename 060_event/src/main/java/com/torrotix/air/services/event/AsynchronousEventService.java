/*
 * Moves event processing off the caller's thread. sendEvent wraps each non-null event in a
 * ProcessEventRunnable and submits it to an executor, and a pool thread later passes that event to
 * the inherited run. Events that arrive once isShutdown reports true are logged and dropped.
 * waitForShutdown first lets the base class finish its own shutdown wait, then shuts the executor
 * down and gives pending tasks up to 60 seconds to finish.
 */
package com.torrotix.air.services.event;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AsynchronousEventService
extends EventService {

    private static final Logger log = Logger.getLogger(AsynchronousEventService.class);

    /**
     * waitForShutdown shuts this executor down even when the caller supplied it, so any other work
     * using that same executor stops too.
     */
    protected final ExecutorService executor;

    public AsynchronousEventService() {
        // Passing null makes the other constructor build the default daemon pool.
        this(null);
    }

    /**
     * A null executor gets a fixed pool of daemon threads, so queued events never keep the JVM
     * alive. The pool size comes from the numThreads system property and defaults to 10. For
     * example, -Dcom.torrotix.air.services.event.AsynchronousEventService.numThreads=4 gives 4
     * threads.
     */
    public AsynchronousEventService(ExecutorService executor) {
        if (executor == null) {
            NamedThreadFactory threadFactory = new NamedThreadFactory("AsynEventService", NamedThreadFactory.ThreadMode.DAEMON);
            int nThreads = Integer.getInteger("com.torrotix.air.services.event.AsynchronousEventService.numThreads", 10);
            executor = Executors.newFixedThreadPool(nThreads, threadFactory);
        }
        this.executor = executor;
    }

    @Override
    public void sendEvent(Event event) {
        // The shutdown check comes before the null test, so after shutdown even a null event
        // produces the warning.
        if (isShutdown()) {
            log.warn("Ignoring event: " + event + " (service shutdown)");
            return;
        }
        // While the service is running, a null event is ignored without any log entry.
        if (event != null) {
            ProcessEventRunnable runnable = new ProcessEventRunnable(event);
            addRunnable(runnable);
        }
    }

    /**
     * The Future returned by submit is discarded, so nothing here observes whether the task
     * succeeded.
     */
    void addRunnable(Runnable runnable) {
        executor.submit(runnable);
    }

    /**
     * Holds one event until a pool thread runs it. The qualified AsynchronousEventService.this.run
     * is required, because an unqualified run(event) would resolve against this Runnable's own
     * no-argument run() and fail to compile.
     */
    public class ProcessEventRunnable implements Runnable {

        private Event event = null;

        public ProcessEventRunnable(Event event) {
            this.event = event;
        }

        public void run() {
            AsynchronousEventService.this.run(event);
        }
    }

    @Override
    public synchronized void waitForShutdown() {
        // A failure in the base shutdown wait is only logged, so the thread pool is still shut
        // down afterwards.
        try {
            super.waitForShutdown();
        }
        catch (Exception e) {
            log.warn("Error shutting down EventService: ",e);
        }

        log.info("Shutting thread pool down...");
        // shutdown refuses new tasks but lets queued and running ones complete. isTerminated is
        // true at once only when no task was pending.
        executor.shutdown();
        if (!executor.isTerminated()) {
            int shutdownWait = 60;

            long start = System.currentTimeMillis();
            log.info("Thread pool still active - awaiting shutdown for "+shutdownWait+" s...");
            try {
                // Waits at most 60 s. If tasks are still running when the timeout passes, the
                // method carries on and logs the elapsed time. Only an interrupt leads to
                // shutdownNow.
                executor.awaitTermination(shutdownWait, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.error("Stopping thread pool", e);
                log.info("Forcing thread pool shutdown");
                executor.shutdownNow();
            }
            long stop = System.currentTimeMillis();
            // Integer division truncates, so 59999 ms is logged as 59 s.
            long time = (stop-start) / 1000;
            log.info("Thread pool terminated after "+time+" s");
        }
        else {
            log.info("Thread pool terminated immediately");
        }
    }
}
