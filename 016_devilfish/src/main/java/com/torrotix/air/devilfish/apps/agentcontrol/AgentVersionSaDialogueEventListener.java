/*
 * Turns the reply to a version request into a call on an AgentVersionListener. It is attached by
 * AgentControlClient.sendVersionRequest and invoked from AgentControlClient.handleMessage.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

class AgentVersionSaDialogueEventListener implements SaDialogueEventListener {
    private static final long serialVersionUID = 1L;
    private final AgentVersionListener listener;

    AgentVersionSaDialogueEventListener(AgentVersionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(
                    "AgentVersionListener is required");
        }

        this.listener = listener;
    }

    /**
     * A SUCCESS status passes on the name, version and work directory that
     * AgentControlServer.handleGetVersion set. Any other status goes to handleFailure.
     */
    public boolean handleResponse(SaIncomingMsg msg) {
        if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
            String name = (String) msg.getProperty(AgentControlConstants.PROP_NAME);
            String version = (String) msg.getProperty(AgentControlConstants.PROP_VERSION);
            String workDir = (String) msg.getProperty(AgentControlConstants.PROP_WORKDIR);
            listener.handleSuccess(name, version, workDir);
        }
        else {
            listener.handleFailure(msg.getStatusCode());
        }

        // Always true, so the client deletes the dialogue once the reply has been delivered.
        return true;
    }
}
