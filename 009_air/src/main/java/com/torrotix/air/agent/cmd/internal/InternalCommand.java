package com.torrotix.air.agent.cmd.internal;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;

/**
 * A task the agent runs itself (not a plugin step): configured from the command, then executed.
 */
public interface InternalCommand {
    void configure(AgentCommandMessage command);

    CommandOutcome execute() throws Exception;

    /** Asks the task to stop; it ends as INCOMPLETE. */
    void abort();
}
