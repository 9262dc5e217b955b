/*
 * Turns the agent's reply to a metadata request into a call on an AgentMetadataListener. A SUCCESS
 * status passes the reported fields to handleSuccess; any other status passes the status code to
 * handleFailure. Both calls are keyed by the authority of the sender's URL.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.util.Map;

class AgentMetadataSaDialogueEventListener implements SaDialogueEventListener {
    private static final long serialVersionUID = 1L;
    
    private final AgentMetadataListener listener;
    
    AgentMetadataSaDialogueEventListener(AgentMetadataListener listener) {
        // Rejected at construction so that handleResponse never needs its own null check.
        if (listener == null) {
            throw new IllegalArgumentException("AgentVersionListener is required");
        }
        this.listener = listener;
    }

    /**
     * This listener is used to get the agent metadata call back from the agent.
     */
    @Override
    public boolean handleResponse(SaIncomingMsg msg) {
        String endpointId = msg.getFromUrl().getAuthority();
        // this should send an update related to the statuscode of the msg
        if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
            // These keys match those set by getPropertiesAndSend, which leaves prop_properties
            // unset when the properties hash was unchanged and prop_errors unset when there were
            // no errors.
            String name = (String) msg.getProperty("prop_name");
            String version = (String) msg.getProperty("prop_version");
            String workDir = (String) msg.getProperty("prop_workdir");
            @SuppressWarnings("unchecked")
            Map<String, String> properties = (Map<String, String>) msg.getProperty("prop_properties");
            @SuppressWarnings("unchecked")
            Map<String, String> errors = (Map<String, String>) msg.getProperty("prop_errors");
            this.listener.handleSuccess(endpointId, name, version, workDir, properties, errors);
        }
        else {
            this.listener.handleFailure(endpointId, msg.getStatusCode());
        }
        // Returns true for both outcomes.
        return true;
    }

}
