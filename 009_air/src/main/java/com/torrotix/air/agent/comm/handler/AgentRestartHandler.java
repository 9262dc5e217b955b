/*
 * Logs a restart request from the server and passes it to AgentControl.restart. The class also
 * carries the SafeForIOThread marker, which the license and configuration handlers do not.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.AgentControl;

import java.util.Objects;

import org.apache.log4j.Logger;

class AgentRestartHandler implements Runnable, SafeForIOThread {
    
    private static final Logger log = Logger.getLogger(AgentRestartHandler.class);
    
    private final AgentControl agentControl;
    
    AgentRestartHandler(AgentControl agentControl) {
        this.agentControl = Objects.requireNonNull(agentControl);
    }
    
    @Override
    public void run() {
        log.info("Received restart request from server");
        agentControl.restart();
    }
}
