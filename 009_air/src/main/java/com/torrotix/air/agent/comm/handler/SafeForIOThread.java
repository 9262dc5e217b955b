package com.torrotix.air.agent.comm.handler;

/**
 * Marks a message handler that is quick and never blocks, so it may run on the network thread.
 */
public interface SafeForIOThread {
}
