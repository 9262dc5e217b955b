/*
 * Sends agent-control requests to a remote agent and routes the replies to per-request listeners.
 * Shutdown, restart, version and properties requests go through base-class send helpers. Upgrade
 * and connectivity-test requests build their INITIAL message here and put the same jar URL under
 * both PROP_TEST_URL and PROP_JARURL. Replies come back through handleMessage, which passes them
 * to the listener stored on the dialogue and then deletes the dialogue unless that listener
 * returns false.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.net.URI;

import org.apache.log4j.Logger;

public class AgentControlClient extends BaseSaApp implements AgentControlConstants {
    private static final Logger log = Logger.getLogger(AgentControlClient.class);

    public void destroy() {
        // ignore
    }

    public String getAppName() {
        return APP_NAME;
    }

    /**
     * Ack messages are ignored and leave the dialogue in place. Any other type goes to the
     * dialogue's listener, whose return value decides deletion. With no listener, deleteDialogue
     * stays true and the dialogue is removed.
     */
    public void handleMessage(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        String type = msg.getType();
        SaDialogueEventListener listener = dialogue.getListener();
        log.debug("AgentControlClient.handleMessage() msg.type: "
                + msg.getType());

        if (!MSG_TYPE_ACK.equals(type)) {
            boolean deleteDialogue = true;
            try {
                if (listener != null) {
                    deleteDialogue = listener.handleResponse(msg);
                }
            }
            finally {
                if (deleteDialogue) {
                    quietlyDeleteDialogue(dialogue);
                }
            }
        }
    }

    /**
     * Returning false for every type means this side never treats an incoming message as opening a
     * dialogue; it only receives replies on dialogues it created.
     */
    @Override
    public boolean isDialogueInitiator(String msgType) {
        return false;
    }

    /**
     * Delegates to sendSimpleInitialMessage and returns the dialogue it creates, so the caller can
     * track any reply.
     */
    public SaDialogue sendShutdown(URI recipient) throws Exception {
        log.info("Sending control_shutdown to " + recipient);
        return sendSimpleInitialMessage(recipient, MSG_TYPE_SHUTDOWN);
    }

    public SaDialogue sendRestart(URI recipient) throws Exception {
        log.info("Sending control_reboot to " + recipient);
        return sendSimpleInitialMessage(recipient, MSG_TYPE_REBOOT);
    }

    /**
     * Upgrade is fire-and-forget. No listener is attached, nothing is returned, and the finally
     * block deletes the dialogue whether or not the send succeeded.
     */
    public void sendUpgrade(URI recipient, String jarUrl) throws Exception {
        log.info("Sending control_upgrade to " + recipient);
        SaDialogue dialogue = createDialogue(recipient);

        try {
            SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL,
                    dialogue, MSG_TYPE_UPGRADE);
            message.setProperty(PROP_TEST_URL, jarUrl);
            message.setProperty(PROP_JARURL, jarUrl);
            sendMessage(message);
        }
        catch (Exception e) {
        	throw e;
        }
        finally {
            quietlyDeleteDialogue(dialogue);
        }
    }

    public SaDialogue sendVersionRequest(URI recipient,
            AgentVersionListener listener) throws Exception {
        log.debug("Sending control_get_version to " + recipient);
        AgentVersionSaDialogueEventListener eventListener = new AgentVersionSaDialogueEventListener(
                listener);
        return sendInitialMessageWithListener(recipient, MSG_TYPE_GET_VERSION,
                eventListener);
    }

    public SaDialogue sendPropertiesRequest(URI recipient,
            AgentPropertiesListener listener) throws Exception {
        log.debug("Sending control_get_props to " + recipient);
        AgentPropertiesSaDialogueEventListener eventListener = new AgentPropertiesSaDialogueEventListener(
                listener);
        return sendInitialMessageWithListener(recipient, MSG_TYPE_GET_PROPS,
                eventListener);
    }

    /**
     * Unlike sendUpgrade, this keeps the dialogue open after a successful send and returns it, so
     * the reply can reach the listener. If sending fails, the dialogue is deleted and the
     * exception is rethrown.
     */
    public SaDialogue sendConnectivityTestRequest(URI recipient,
            String jarUrl, AgentConnectivityListener listener) throws Exception {
        log.debug("Sending control_conn_test to " + recipient);
        SaDialogue dialogue = createDialogue(recipient);

        try {
            AgentConnectivitySaDialogueEventListener eventListener = 
                new AgentConnectivitySaDialogueEventListener(listener);
            // The listener must be attached before sendMessage; otherwise a quick reply would find
            // no listener in handleMessage and be dropped with the dialogue.
            dialogue.setListener(eventListener);
            SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL,
                    dialogue, AgentControlConstants.MSG_TYPE_CONNECTIVITY_TEST);
            message.setProperty(PROP_JARURL, jarUrl);
            message.setProperty(PROP_TEST_URL, jarUrl);
            sendMessage(message);
            
            return dialogue;
        }
        catch (Exception e) {
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
    }
}
