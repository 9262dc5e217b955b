/*
 * Worker entry point that creates a NonCompactAgentWorker on construction and forwards
 * setArguments and run to it unchanged.
 */
package com.torrotix.air.agent;

import com.torrotix.air.mw.worker.Worker;

import java.util.List;

public class AgentWorker implements Worker {
    private final NonCompactAgentWorker impl;

    public AgentWorker() {
        this.impl = NonCompactAgentWorker.create();
    }

    @Override
    public void setArguments(List<String> arguments) {
        impl.setArguments(arguments);
    }

    @Override
    public void run() {
        impl.run();
    }
}
