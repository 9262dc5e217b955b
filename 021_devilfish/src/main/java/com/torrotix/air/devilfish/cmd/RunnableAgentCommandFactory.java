package com.torrotix.air.devilfish.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

/**
 * Makes the runnable form of a command the server sent.
 */
public interface RunnableAgentCommandFactory {

    /**
     * @param logDir where the step's logs and property files go
     */
    RunnableAgentCommand create(AgentCommandMessage command, StepExecutionInfo info, File logDir) throws Exception;
}
