package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.cmd.external.ExternalCommand;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactory;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

/**
 * Makes the steps of the dummy agents: a shell step's script body, or a sleep of the default
 * duration (seconds) for any other plugin.
 */
public class DummyExternalCommandFactory implements ExternalCommandFactory {
    private final double defaultDuration;

    public DummyExternalCommandFactory(double defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    @Override
    public ExternalCommand create(AgentCommandMessage command, StepExecutionInfo info, File tempDir) {
        return new DummyRunnableAgentCommand(command, tempDir, defaultDuration);
    }
}
