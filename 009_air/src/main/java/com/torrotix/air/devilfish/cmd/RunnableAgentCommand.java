package com.torrotix.air.devilfish.cmd;

import java.util.Map;
import java.util.Properties;

/**
 * One command step the agent runs; after run() its output properties hold the step's results
 * (with "Status").
 */
public interface RunnableAgentCommand {
    void run() throws Exception;

    Properties getOutputProps();

    Map<String, String> getOutputPropsMap();
}
