package com.torrotix.air.mw.worker;

import com.torrotix.air.mw.common.ShutdownReason;

/**
 * Called while the worker JVM shuts down, with the reason it exits for.
 */
public interface ShutdownHook {

    void shutdown(ShutdownReason reason);
}
