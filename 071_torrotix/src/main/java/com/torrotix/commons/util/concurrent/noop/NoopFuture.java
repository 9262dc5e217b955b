package com.torrotix.commons.util.concurrent.noop;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that is done from the start, with a fixed value.
 */
public class NoopFuture<T> implements Future<T> {

    private final T value;

    private NoopFuture(T value) {
        this.value = value;
    }

    /** A done future with a null value. */
    public static <T> NoopFuture<T> empty() {
        return new NoopFuture<T>(null);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        return value;
    }
}
