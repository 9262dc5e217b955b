package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future whose result does not matter, only its end: {@link #await()} waits for it.
 */
public class WaitFuture implements Future<Void> {

    private final Future<?> future;

    public WaitFuture(Future<?> future) {
        this.future = future;
    }

    /** Waits until the task ends; its failure comes out as ExecutionException. */
    public void await() throws InterruptedException, ExecutionException {
        future.get();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        future.get();
        return null;
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        future.get(timeout, unit);
        return null;
    }
}
