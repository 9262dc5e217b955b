package com.torrotix.air.net.jms;

/**
 * Starts and stops the broker a connection talks to, where this process runs one.
 */
public interface BrokerStrategy {

    void prepare();

    void start() throws Exception;

    void stop();
}
