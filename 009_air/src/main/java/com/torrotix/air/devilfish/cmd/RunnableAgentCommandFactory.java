package com.torrotix.air.devilfish.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

/**
 * Makes the runnable step of a command; its logs go to tempDir.
 */
public interface RunnableAgentCommandFactory {
    RunnableAgentCommand create(AgentCommandMessage command, StepExecutionInfo info, File tempDir);
}
