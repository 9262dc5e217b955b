package com.torrotix.air.net.jms;

import javax.jms.Connection;

/**
 * Owns one JMS connection: prepare, then start opens it, getConnection hands it out, stop closes it.
 */
public interface ConnectionStrategy {

    void prepare();

    void start() throws Exception;

    Connection getConnection();

    void stop();
}
