package com.torrotix.air.net;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * Supplies the socket factories a connection uses once started.
 */
public interface SocketFactoryStrategy {

    void prepare();

    void start() throws Exception;

    void stop();

    SocketFactory getSocketFactory();

    ServerSocketFactory getServerSocketFactory();
}
