package com.torrotix.air.devilfish.cmd;

import java.util.Map;
import java.util.Properties;

/**
 * One plugin step an agent runs; its output properties are read once run returned.
 */
public interface RunnableAgentCommand {

    void run() throws Exception;

    Properties getOutputProps();

    Map<String, String> getOutputPropsMap();
}
