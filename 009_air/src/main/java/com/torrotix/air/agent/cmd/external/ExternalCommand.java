package com.torrotix.air.agent.cmd.external;

import com.torrotix.air.devilfish.cmd.RunnableAgentCommand;

/**
 * A plugin step run through the plugin runtime.
 */
public interface ExternalCommand extends RunnableAgentCommand {
}
