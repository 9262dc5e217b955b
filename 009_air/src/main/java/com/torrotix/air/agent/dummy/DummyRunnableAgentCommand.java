/*
 * Stands in for an external agent command by running a shell step. A Shell plugin request with a
 * scriptBody runs that script, and anything else sleeps for the default duration. The fixed output
 * properties are recorded before the step runs, so they are present even if the step fails.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.agent.cmd.external.ExternalCommand;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class DummyRunnableAgentCommand implements ExternalCommand {

    private AgentCommandMessage cmd;
    private Properties outputProps;
    private File tempDir;
    private final double defaultDuration;
    
    public DummyRunnableAgentCommand(AgentCommandMessage cmd, File tempDir, double defaultDuration) {
        Objects.requireNonNull(cmd);
        Objects.requireNonNull(tempDir);
        this.cmd = cmd;
        this.defaultDuration = defaultDuration;
        this.tempDir = tempDir;
        this.outputProps = new Properties();
    }
    
    public Properties getOutputProps() {
        // Returns the live Properties object, unlike getOutputPropsMap.
        return outputProps;
    }
    
    @Override
    public Map<String, String> getOutputPropsMap() {
        // Copies into a new map, turning keys and values into strings with String.valueOf, so
        // changes to the copy do not touch outputProps.
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<Object, Object> e : outputProps.entrySet()) {
            map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return map;
    }

    @Override
    public void run() throws Exception {
        String pluginId = cmd.getPluginId();
        Map<String, String> props = cmd.getProps();
        
        DummyShellStep shellStep = null;
        if ("com.torrotix.air.plugin.Shell".equals(pluginId) && props.get("scriptBody") != null) {
            shellStep = new DummyShellStep(tempDir, props.get("scriptBody"));
        }
        else {
            // Any other plugin, or a Shell request without scriptBody, becomes a sleep command
            // built from the double; for example, 1.5 gives "sleep 1.5".
            shellStep = new DummyShellStep(tempDir, "sleep " + defaultDuration);
        }
        outputProps.setProperty("somekey", "some value");
        outputProps.put("Status", "Success");
        shellStep.run();
    }
}
