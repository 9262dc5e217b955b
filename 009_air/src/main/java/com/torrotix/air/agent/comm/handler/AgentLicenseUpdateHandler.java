/*
 * Writes a license tag file on the server's request. The constructor copies the tag name and text
 * out of the message, and run later hands them to SwidTagUpdater. A null message fails in the
 * constructor.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.SwidTagUpdater;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLicenseUpdateMessage;

import java.util.Objects;

class AgentLicenseUpdateHandler implements Runnable {
    
    private final SwidTagUpdater swidTagUpdater;
    private final String swidTagName;
    private final String swidtagText;
    
    AgentLicenseUpdateHandler(SwidTagUpdater swidTagUpdater, 
            AgentLicenseUpdateMessage msg) {
        this.swidTagUpdater = Objects.requireNonNull(swidTagUpdater);
        this.swidTagName = msg.getSwidTagName();
        this.swidtagText = msg.getSwidtagText();
    }
    
    @Override
    public void run() {
        swidTagUpdater.updateSwidTagFile(swidTagName, swidtagText);
    }
}
