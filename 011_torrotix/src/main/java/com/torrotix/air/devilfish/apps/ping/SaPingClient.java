/*
 * Client side of a ping round trip. sendPing opens a dialogue to the given URI with one "ping"
 * message. Any reply that later arrives deletes that dialogue, whatever its type or status. The
 * app name string is the same one SaPingServer uses.
 */
package com.torrotix.air.devilfish.apps.ping;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaIncomingMsg;

import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;

public class SaPingClient extends BaseSaApp {

    private static final Logger log = Logger.getLogger(SaPingClient.class);

    public static final String APP_NAME = "com.torrotix.air.devilfish.apps.ping.SaPing";
    
    public String getAppName() {
        return APP_NAME;
    }

    public void destroy() {
    
    }

    public boolean isDialogueInitiator(String msgType) {
        // Returns false for every message type, whereas SaPingServer returns true for ping.
        return false;
    }

    public SaDialogue sendPing(URI uri) throws Exception {
        return sendSimpleInitialMessage(uri, "ping");
    }
    
    public void handleMessage(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        
        log.trace("SaPingClient.handleMessage() msg.type: " + msg.getType());
        
        try {
            // A failed delete is logged and not rethrown, so a reply never makes this handler
            // throw.
            dialogue.delete();
        }
        catch (IOException e) {
            log.error("Error deleting ping dialogue.", e);
        }
    }
}
