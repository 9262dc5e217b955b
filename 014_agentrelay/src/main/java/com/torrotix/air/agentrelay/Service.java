package com.torrotix.air.agentrelay;

/**
 * A part of the relay that is started and stopped with it.
 */
public interface Service {

    void start();

    void stop();
}
