/*
 * Turns the reply to a properties request into a call on an AgentPropertiesListener.
 * AgentControlClient.sendPropertiesRequest attaches it to the dialogue, and
 * AgentControlClient.handleMessage invokes it.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.util.Map;

class AgentPropertiesSaDialogueEventListener implements SaDialogueEventListener {
    private static final long serialVersionUID = 1L;
    private final AgentPropertiesListener listener;

    /**
     * A null listener is rejected here, so handleResponse needs no null check.
     */
    AgentPropertiesSaDialogueEventListener(AgentPropertiesListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(
                    "AgentPropertiesListener is required");
        }

        this.listener = listener;
    }

    /**
     * A SUCCESS status reads the three maps under the keys that
     * AgentControlServer.handleGetProperties sets. Any other status, such as an error reply, goes
     * to handleFailure with its code.
     */
    public boolean handleResponse(SaIncomingMsg msg) {
        if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
            Map<String, String> properties = (Map<String, String>) msg
                    .getProperty(AgentControlConstants.PROP_PROPERTIES);
            
            Map<String, String> system = (Map<String, String>) msg
            .getProperty(AgentControlConstants.PROP_SYSTEM);
            
            Map<String, String> environment = (Map<String, String>) msg
            .getProperty(AgentControlConstants.PROP_ENVIRONMENT);

            listener.handleSuccess(properties, system, environment);
        }
        else {
            listener.handleFailure(msg.getStatusCode());
        }

        // Returning true in both cases tells AgentControlClient.handleMessage to delete the
        // dialogue after this single reply.
        return true;
    }
}
