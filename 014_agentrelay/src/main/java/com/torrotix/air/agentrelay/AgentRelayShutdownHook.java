package com.torrotix.air.agentrelay;

/**
 * Stops the relay when the JVM shuts down.
 */
public class AgentRelayShutdownHook extends Thread {

    private final AgentRelay relay;

    public AgentRelayShutdownHook(AgentRelay relay) {
        super("AgentRelayShutdownHook");
        this.relay = relay;
    }

    @Override
    public void run() {
        relay.stop();
    }
}
