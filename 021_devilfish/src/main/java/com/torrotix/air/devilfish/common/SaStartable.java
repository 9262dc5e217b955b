package com.torrotix.air.devilfish.common;

/**
 * A part of the satellite container that is started and stopped with it.
 */
public interface SaStartable {

    void start() throws Exception;

    void stop();

    boolean isStarted();
}
