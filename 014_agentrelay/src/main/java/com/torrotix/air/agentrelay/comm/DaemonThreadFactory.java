/*
 * Produces daemon threads through NamedThreadFactory using the given name, so pools built with it
 * do not keep the JVM running at exit.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {
    
    private final NamedThreadFactory delegate;

    public DaemonThreadFactory(String name) {
        delegate = new NamedThreadFactory(name, NamedThreadFactory.ThreadMode.DAEMON);
    }
    
    @Override
    public Thread newThread(Runnable runnable) {
        return delegate.newThread(runnable);
    }

}
