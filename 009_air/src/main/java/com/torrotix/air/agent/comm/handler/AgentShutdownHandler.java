/*
 * Logs a shutdown request from the server and passes it to AgentControl.shutdown. Like the restart
 * handler, it carries the SafeForIOThread marker that the license and configuration handlers lack.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.AgentControl;

import java.util.Objects;

import org.apache.log4j.Logger;

class AgentShutdownHandler implements Runnable, SafeForIOThread {
    
    private static final Logger log = Logger.getLogger(AgentShutdownHandler.class);
    
    private final AgentControl agentControl;
    
    AgentShutdownHandler(AgentControl agentControl) {
        this.agentControl = Objects.requireNonNull(agentControl);
    }
    
    @Override
    public void run() {
        log.info("Received shutdown request from server");
        agentControl.shutdown();
    }
}
