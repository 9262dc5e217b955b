package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;

import org.apache.log4j.Logger;

/**
 * A message of a type this agent does not know (a newer server): logged and ignored.
 */
class UnknownAgentMessageHandler implements Runnable {
    private static final Logger log = Logger.getLogger(UnknownAgentMessageHandler.class);

    private final String type;

    UnknownAgentMessageHandler(UnknownAgentMessage msg) {
        this.type = msg.getType();
    }

    @Override
    public void run() {
        log.warn("Ignoring message of unknown type from server: type=" + type);
    }
}
