/*
 * Answers each incoming message on its dialogue and then deletes the dialogue. A "ping" gets a
 * SUCCESS "pong"; any other type gets an UNSUPPORTED_MESSAGE_TYPE "unsupported". Its app name
 * matches SaPingClient's, and isDialogueInitiator returns true only for "ping".
 */
package com.torrotix.air.devilfish.apps.ping;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import org.apache.log4j.Logger;

/**
 * Very simple ping server for testing connections.
 */
public class SaPingServer extends BaseSaApp {

    public static final String APP_NAME = "com.torrotix.air.devilfish.apps.ping.SaPing";

    private static final Logger log = Logger.getLogger(SaPingServer.class);
    
    public String getAppName() {
        return APP_NAME;
    }

    public void destroy() {
    
    }

    public boolean isDialogueInitiator(String msgType) {
        return "ping".equals(msgType);
    }

    public void handleMessage(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        
        try {
            SaOutgoingMsg response = null;
            
            if ("ping".equals(msg.getType())) {
                response = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "pong");
            }
            else {
                //   Fail case
                log.error("Ping App received not ping msg!");
                response = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, 
                                             dialogue, "unsupported");
            }
            
            sendMessage(response);
        }
        catch (Exception e) {
            // A send failure is rethrown unchecked because handleMessage declares no exceptions;
            // the finally block still deletes the dialogue before the exception propagates.
            throw new RuntimeException("Error responding to ping request.", e);
        }
        finally {
            // Runs whether or not the send worked, so the dialogue is deleted after its single
            // reply.
            quietlyDeleteDialogue(dialogue);
        }
    }
}
