package com.torrotix.commons.util.concurrent;

/**
 * Base of a named task; subclasses write {@link #call()}.
 */
public abstract class AbstractNamedCallable<T> implements NamedCallable<T> {

    private final String name;

    public AbstractNamedCallable(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
