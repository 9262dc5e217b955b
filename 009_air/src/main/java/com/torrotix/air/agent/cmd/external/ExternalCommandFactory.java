/*
 * Narrows the generic runnable-command factory so the agent's plugin steps come back typed as
 * ExternalCommand, the type CommandControllerFactory's child processes are built from.
 */
package com.torrotix.air.agent.cmd.external;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactory;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

/**
 * Makes the plugin step of a command.
 */
public interface ExternalCommandFactory extends RunnableAgentCommandFactory {
    @Override
    ExternalCommand create(AgentCommandMessage command, StepExecutionInfo info, File tempDir);
}
