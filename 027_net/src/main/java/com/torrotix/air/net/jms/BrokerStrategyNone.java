package com.torrotix.air.net.jms;

/**
 * For a broker run elsewhere: nothing to start or stop here.
 */
public class BrokerStrategyNone implements BrokerStrategy {

    @Override
    public void prepare() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
