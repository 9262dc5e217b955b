/*
 * Builds every plugin step as a new ExternalCommandImpl from the command message, its execution
 * info and temp directory. Each command is handed the single runtime given at construction, which
 * is the only state they share.
 */
package com.torrotix.air.agent.cmd.external;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;
import java.util.Objects;

/**
 * Runs plugin steps through one plugin runtime.
 */
public class ExternalCommandFactoryImpl implements ExternalCommandFactory {
    private final AutomationPluginRuntime runtime;

    public ExternalCommandFactoryImpl(AutomationPluginRuntime runtime) {
        this.runtime = Objects.requireNonNull(runtime);
    }

    @Override
    public ExternalCommand create(AgentCommandMessage command, StepExecutionInfo info, File tempDir) {
        return new ExternalCommandImpl(command, info, tempDir, runtime);
    }
}
