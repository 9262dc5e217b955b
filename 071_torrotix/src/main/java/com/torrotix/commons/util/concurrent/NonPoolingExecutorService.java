/*
 * An ExecutorService that runs each task on a new thread from the factory. The set of live
 * threads, which is also the monitor for the shutdown flag, lets shutdown, shutdownNow and
 * awaitTermination observe and interrupt the tasks still running. The submit and invoke methods
 * from AbstractExecutorService all end up in execute.
 */
package com.torrotix.commons.util.concurrent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Executor that starts a new thread from its factory for every task and keeps none.
 */
public class NonPoolingExecutorService extends AbstractExecutorService {

    private final ThreadFactory threadFactory;
    /**
     * Holds the threads that have started and not finished. Its monitor also guards shutdown and
     * wakes the threads waiting in awaitTermination.
     */
    private final Set<Thread> running = new HashSet<Thread>();
    private boolean shutdown;

    public NonPoolingExecutorService(ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
    }

    @Override
    public void execute(final Runnable command) {
        // The shutdown check and the registration of the thread happen under one lock, so no task
        // can start once shutdown is set.
        synchronized (running) {
            if (shutdown) {
                throw new RejectedExecutionException("executor is shut down");
            }
            Thread thread = threadFactory.newThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    }
                    finally {
                        // Removal needs the same lock that execute holds until after running.add,
                        // so a fast task cannot be removed before it has been added. notifyAll
                        // wakes awaitTermination so it can check again.
                        synchronized (running) {
                            running.remove(Thread.currentThread());
                            running.notifyAll();
                        }
                    }
                }
            });
            running.add(thread);
            thread.start();
        }
    }

    @Override
    public void shutdown() {
        synchronized (running) {
            shutdown = true;
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        synchronized (running) {
            shutdown = true;
            for (Thread thread : running) {
                thread.interrupt();
            }
        }
        // Tasks never wait in a queue, so there is never a task that has not started to hand back.
        return new ArrayList<Runnable>();
    }

    @Override
    public boolean isShutdown() {
        synchronized (running) {
            return shutdown;
        }
    }

    @Override
    public boolean isTerminated() {
        synchronized (running) {
            return shutdown && running.isEmpty();
        }
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // A deadline in nanoTime, so the time spent already waiting is subtracted on each wake-up.
        long end = System.nanoTime() + unit.toNanos(timeout);
        synchronized (running) {
            while (!isTerminated()) {
                // Rounds down to milliseconds: with 0.5 ms left, left is 0 and the method returns
                // false instead of calling wait(0), which would wait with no limit.
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) {
                    return false;
                }
                // wait releases the monitor, so finishing tasks can remove themselves and notify.
                running.wait(left);
            }
            return true;
        }
    }
}
