/*
 * Adapts a dialogue response into a call on an AgentConnectivityListener. The endpoint id is the
 * authority of the sender's URL. The status code chooses between the success callback, which
 * carries the agent's log, and the failure callback, which carries the code itself.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

class AgentConnectivitySaDialogueEventListener implements SaDialogueEventListener {
    private static final long serialVersionUID = 1L;

    private final AgentConnectivityListener listener;

    AgentConnectivitySaDialogueEventListener(AgentConnectivityListener listener) {
        // Rejects null when the dialogue is set up, rather than failing later inside
        // handleResponse.
        if (listener == null) {
            throw new IllegalArgumentException("AgentConnectivityListener is required");
        }
        this.listener = listener;
    }

    /**
     * Any answer ends the test, so the dialogue can go.
     */
    @Override
    public boolean handleResponse(SaIncomingMsg msg) {
        String endpointId = msg.getFromUrl().getAuthority();
        if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
            // The log property is cast to String, so a value of another type throws
            // ClassCastException. A missing property is passed on as null.
            listener.handleSuccess(endpointId, (String) msg.getProperty(AgentControlConstants.PROP_LOG));
        }
        else {
            listener.handleFailure(endpointId, msg.getStatusCode());
        }
        return true;
    }
}
