package com.torrotix.commons.util.concurrent;

import java.util.concurrent.Callable;

/**
 * A task with a name, for logs.
 */
public interface NamedCallable<T> extends Callable<T> {

    String getName();
}
