/*
 * Runs submitted work so that tasks for the same workflow id run one at a time in submission
 * order, while different ids can run at once on the shared executor. One Runner exists per active
 * id, and later work for that id is queued on it. After each task, the runner either resubmits
 * itself with the next queued task or removes itself from the map. All map and queue changes
 * happen under one lock, so a task added as a runner finishes is either picked up or starts a new
 * runner.
 */
package com.torrotix.air.workflow;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Serializes work on N workflows.
 */
class Scheduler {
    private final Object lock = new Object();

    private final Map<UUID, Runner> runners = new HashMap<UUID, Runner>();

    private final Executor executor;

    Scheduler(Executor executor) {
        this.executor = executor;
    }

    public <T> Future<T> schedule(final UUID id, final Callable<T> work) {
        // The returned FutureTask lets the caller wait for the work or read its result.
        final FutureTask<T> task = new FutureTask<T>(new ExceptionLogWrapper<T>(work, "Uncaught exception in workflow " + id));

        synchronized (lock) {
            Runner runner = runners.get(id);

            if (runner != null) {
                runner.add(task);
            }
            else {
                runner = new Runner(id, task);
                runners.put(id, runner);
                executor.execute(runner);
            }
        }

        return task;
    }

    private class Runner implements Runnable {
        private final UUID id;
        /**
         * Reassigned under the lock in run and read at the start of the next run, which may happen
         * on another executor thread.
         */
        private volatile FutureTask<?> work;
        private Queue<FutureTask<?>> nextItems;

        Runner(UUID id, FutureTask<?> firstWork) {
            this.id = id;
            this.work = firstWork;
        }

        public void run() {
            if (work != null) {
                try {
                    work.run();
                }
                catch (Throwable t) {
                    WorkflowRuntime.log.error(
                            "Uncaught exception in workflow runtime thread",
                            t);
                }
            }

            synchronized (lock) {
                // Polling and removal happen under the same lock as add, so no task can slip in
                // between the empty check and the runner leaving the map.
                if (nextItems != null && (work = nextItems.poll()) != null) {
                    executor.execute(this);
                }
                else {
                    runners.remove(id);
                }
            }
        }

        void add(FutureTask<?> work) {
            // Must be called while holding the lock, as schedule does.
            assert Thread.holdsLock(lock);

            if (nextItems == null) {
                nextItems = new LinkedList<FutureTask<?>>();
            }

            nextItems.add(work);
        }
    }
}
