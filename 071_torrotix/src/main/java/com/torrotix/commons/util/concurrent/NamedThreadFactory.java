/*
 * A ThreadFactory that numbers its threads after a base name and makes each one a daemon thread or
 * not, as its mode says.
 */
package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that names its threads "name-1", "name-2", ... and makes them daemon threads or not.
 */
public class NamedThreadFactory implements ThreadFactory {

    public enum ThreadMode {
        DAEMON,
        NON_DAEMON
    }

    private final String name;
    private final ThreadMode mode;
    /**
     * Numbering is per factory and starts at 1, so the first thread of factory "io" is "io-1".
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, ThreadMode mode) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet is atomic, so concurrent calls never get the same number.
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setDaemon(mode == ThreadMode.DAEMON);
        return thread;
    }
}
