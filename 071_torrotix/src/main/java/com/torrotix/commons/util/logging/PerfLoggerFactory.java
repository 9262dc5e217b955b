package com.torrotix.commons.util.logging;

/**
 * Makes {@link PerfLogger}s that time operations of one class.
 */
public class PerfLoggerFactory {

    private final String category;

    private PerfLoggerFactory(String category) {
        this.category = category;
    }

    public static PerfLoggerFactory getLoggerFactory(Class<?> cls) {
        return new PerfLoggerFactory(cls.getSimpleName());
    }

    /** Starts timing an operation. */
    public PerfLogger start(String operation) {
        return new PerfLogger(category + "." + operation);
    }
}
