package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;

import org.apache.log4j.Logger;

/**
 * A known message the agent does not expect from the server: logged and ignored.
 */
class UnexpectedAgentMessageHandler implements Runnable {
    private static final Logger log = Logger.getLogger(UnexpectedAgentMessageHandler.class);

    private final String type;

    UnexpectedAgentMessageHandler(AgentMessage msg) {
        this.type = msg.getClass().getSimpleName();
    }

    @Override
    public void run() {
        log.warn("Ignoring unexpected message from server: class=" + type);
    }
}
