/*
 * Controller side of agent control. It opens dialogues to a remote recipient, sends initial
 * control messages and routes replies from handleMessage to each dialogue's listener. Metadata
 * requests made without a per-call listener use a transient dialogue with a fixed id, and response
 * or error replies on that id go to the shared listener given to the constructor. sendUpgrade and
 * sendMigrationSignal delete their dialogue in a finally block once the send finishes. The
 * metadata, license and connectivity senders return the dialogue and delete it only if sending
 * throws, leaving later cleanup to handleMessage.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;
import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AgentControlClient extends BaseSaApp implements
        AgentControlConstants {

    private static final Logger log 
            = Logger.getLogger(AgentControlClient.class);
    /**
     * Fixed id used for every listener-less metadata request, so replies carrying it are
     * recognised even though no stored dialogue holds a listener for them.
     */
    private static final UUID metaDataDialogueId = 
            UUID.fromString("3bd3fb30-da74-4d50-b5cc-ee9d06af6b67");

    /*
     * Handles metadata responses that arrive on the transient metadata dialogue.
     */
    private final AgentMetadataSaDialogueEventListener metadataListener;

    public AgentControlClient() {
        this(null);
    }

    /**
     * A null listener leaves metadataListener null. Every metadata request then uses a stored
     * dialogue of its own, and replies on the fixed id find no handler.
     */
    public AgentControlClient(AgentMetadataListener metadataListener) {
        if (metadataListener != null) {
            this.metadataListener = new AgentMetadataSaDialogueEventListener(metadataListener);
        } else {
            this.metadataListener = null;
        }
    }

    @Override
    public void destroy() {
        // nothing yet...
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    /*
     * Controller shouldn't be expecting initial messages i.e. the controller
     * should always be the dialogue initiator.
     */
    @Override
    public boolean isDialogueInitiator(String msgType) {
        return false;
    }
    
    @Override
    public void handleMessage(SaIncomingMsg msg) {
        final SaDialogue dialogue = msg.getDialogue();
        final String msgType = msg.getType();

        // This may be null, for example for dialogues created with a null listener such as the one
        // in sendUpdateLicense.
        SaDialogueEventListener listener = dialogue.getListener();

        if (log.isTraceEnabled()) {
            log.trace("AgentControlClient.handleMessage() "
                    + "msg.type: " + msgType + ", "
                    + "msg.fromUrl: " + msg.getFromUrl() + ", "
                    + "msg.status: " + msg.getStatusCode());
        }

        // Acks get no listener call and leave the dialogue as it is: it is neither deleted nor
        // stored.
        if (MSG_TYPE_ACK.equals(msgType)) {
            /*
             * No state from this message. Could change this and if
             * dialogue data is empty, could delete the dialogue.
             */
        }
        else {
            /**
             * Note: the listener could keep the dialogue around for retries.
             */
            boolean deleteDialogue = true;
            try {
                // The shared metadata listener is used as a fallback only for response or error
                // replies on the fixed metadata id.
                if (listener == null && isNonDialogueMetadataRequestResponse(msg.getDialogueId(), msg.getType())) {
                    listener = metadataListener;
                }

                if (listener != null) {
                    // The listener's return value decides what happens to the dialogue: true
                    // deletes it, false stores it for later messages. If the listener throws,
                    // deleteDialogue is still true and the finally block deletes the dialogue.
                    deleteDialogue = listener.handleResponse(msg);
                }
            }
            finally {
                // Transient dialogues are never deleted or stored here. Non-transient ones are
                // deleted by default, including when no listener was found.
                if (!dialogue.isTransientDialogue()) {
                    if (deleteDialogue) {
                        quietlyDeleteDialogue(dialogue);
                    } else {
                        try {
                            dialogue.store();
                        } catch (IOException e) {
                            // Because this is thrown from the finally block, it takes the place of
                            // any exception the listener already threw.
                            throw new RuntimeException(
                                    "Unable to store dialogue", e);
                        }
                    }
                }
            }
        }
    }

    public SaDialogue sendShutdown(URI recipient)
    throws Exception {
        log.info("Sending " + MSG_TYPE_SHUTDOWN + " to " + recipient);

        return sendSimpleInitialMessage(recipient, MSG_TYPE_SHUTDOWN);
    }

    public SaDialogue sendRestart(URI recipient)
    throws Exception {
        log.info("Sending " + MSG_TYPE_REBOOT + " to " + recipient);

        return sendSimpleInitialMessage(recipient, MSG_TYPE_REBOOT);
    }

    public void sendUpgrade(URI recipient, String url)
    throws Exception {
        log.info("Sending " + MSG_TYPE_UPGRADE + " to " + recipient);

        // With a null listener no reply is routed, and the finally block deletes the dialogue once
        // the send returns or fails.
        SaDialogue dialogue = createDialogue(recipient, null);

        try {
            SaOutgoingMsg reqMsg = new SaOutgoingMsg(
                    StatusCode.INITIAL, dialogue, MSG_TYPE_UPGRADE);
            // The same URL is sent under both the test-URL key and the jar-URL key.
            reqMsg.setProperty(PROP_TEST_URL, url);
            reqMsg.setProperty(PROP_JARURL, url);

            sendMessage(reqMsg);
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            quietlyDeleteDialogue(dialogue);
        }
    }

    public void sendMigrationSignal(URI recipient, String agentContainerUri, String agentContainerRelayUri,
            PluginCommandLogUpload cmd)
    throws Exception {
        log.info("Sending " + MSG_TYPE_MIGRATE_CONFIG + " to " + recipient);

        SaDialogue dialogue = createDialogue(recipient, null);

        try {
            // cmd must be non-null. Its auth header source and upload URL source supply the log
            // upload settings.
            PluginCommandLogUpload.AuthHeaderSource authHeaderSource = cmd.getAuthHeaderSource();
            PluginCommandLogUpload.UploadUrlSource serverUploadUrl = cmd.getUploadUrlSource();

            SaOutgoingMsg reqMsg = new SaOutgoingMsg(
                    StatusCode.INITIAL, dialogue, MSG_TYPE_MIGRATE_CONFIG);
            
            reqMsg.setProperty(MIGRATE_CONFIG_SERVER_URI, agentContainerUri);
            reqMsg.setProperty(MIGRATE_CONFIG_RELAY_URI, agentContainerRelayUri);

            reqMsg.setProperty(MIGRATE_LOG_URL, serverUploadUrl.getUrl());
            reqMsg.setProperty(MIGRATE_LOG_UPLOAD_HEADER, authHeaderSource.getHeaderValue());
            reqMsg.setProperty(MIGRATE_LOG_UPLOAD_HEADER_LABEL, authHeaderSource.getHeaderName());
            // The verify id is the fixed VERIFICATION_ID of VerifyServerConfigMessage in string
            // form, not a value chosen per call.
            reqMsg.setProperty(MIGRATE_CONFIG_VERIFY_ID, VerifyServerConfigMessage.VERIFICATION_ID.toString());

            sendMessage(reqMsg);
        }
        finally {
            quietlyDeleteDialogue(dialogue);
        }
    }

    /**
     * Request the remote agent's metadata, which is returned through the
     * managers listener functions.
     *
     * @param recipient dialogue partner
     * @param testUrl the URL sent to the agent for its connectivity test
     */
    public SaDialogue sendMetadataRequest(URI recipient,
            AgentMetadataListener listener, String testUrl, Integer propertiesHash)
    throws Exception {

        log.debug("Sending " + MSG_TYPE_GET_METADATA + " to " + recipient);

        SaDialogue dialogue;
        // The transient dialogue with the fixed id is used only when the caller passes no listener
        // and a shared listener exists. Otherwise a stored dialogue wraps the caller's listener,
        // which may itself be null.
        if (listener == null && metadataListener != null) {
            /* 
             * use a transient dialogue here because we have our own listener
             * for the responses.
             */
            dialogue = createTransientDialogue(recipient, metaDataDialogueId);
        } else {
            dialogue = createDialogue(recipient, new AgentMetadataSaDialogueEventListener(listener));
        }

        try {
            SaOutgoingMsg reqMsg = new SaOutgoingMsg(
                    StatusCode.INITIAL, dialogue, MSG_TYPE_GET_METADATA);

            reqMsg.setProperty(PROP_TEST_URL, testUrl);
            // A null hash is sent as 0.
            reqMsg.setProperty(PROP_PROPERTIES_LAST_HASH,
                    propertiesHash == null ? Integer.valueOf(0) : propertiesHash);
            sendMessage(reqMsg);
            return dialogue;
        }
        catch (Exception e) {
            // Only a stored dialogue is deleted on failure. The transient dialogue with the fixed
            // id is left alone.
            if (!dialogue.isTransientDialogue()) {
                quietlyDeleteDialogue(dialogue);
            }

            throw e;
        }
    }

    /**
     * Same as sendMetadataRequest, but also updates the license before gathering
     * metadata.
     */
    public SaDialogue sendMetadataRequestWithLicense(URI recipient,
            AgentMetadataListener listener, String testUrl, Integer propertiesHash, String licenseFilename,
                                                     String licenseText)
            throws Exception {

        log.debug("Sending " + MSG_TYPE_GET_METADATA_AND_UPDATE_LICENSE + " to " + recipient);

        SaDialogue dialogue;
        // The dialogue is chosen the same way as in sendMetadataRequest, and the license fields
        // travel in the same message as the metadata request.
        if (listener == null && metadataListener != null) {
            /* 
             * use a transient dialogue here because we have our own listener
             * for the responses.
             */
            dialogue = createTransientDialogue(recipient, metaDataDialogueId);
        } else {
            dialogue = createDialogue(recipient, new AgentMetadataSaDialogueEventListener(listener));
        }

        try {
            SaOutgoingMsg reqMsg = new SaOutgoingMsg(
                    StatusCode.INITIAL, dialogue, MSG_TYPE_GET_METADATA_AND_UPDATE_LICENSE);

            reqMsg.setProperty(PROP_TEST_URL, testUrl);
            reqMsg.setProperty(PROP_LICENSE_FILENAME, licenseFilename);
            reqMsg.setProperty(PROP_LICENSE_TEXT, licenseText);
            reqMsg.setProperty(PROP_PROPERTIES_LAST_HASH,
                    propertiesHash == null ? Integer.valueOf(0) : propertiesHash);

            sendMessage(reqMsg);

            return dialogue;
        }
        catch (Exception e) {
            if (!dialogue.isTransientDialogue()) {
                quietlyDeleteDialogue(dialogue);
            }

            throw e;
        }
    }

    /**
     * Send a new license to the remote agent.
     */
    public SaDialogue sendUpdateLicense(URI recipient,
            String licenseFilename, String licenseText)
            throws Exception {

        log.debug("Sending " + MSG_TYPE_UPDATE_LICENSE + " to " + recipient);

        // No listener is attached, so any reply other than an ack reaches handleMessage with no
        // listener and the dialogue is then deleted.
        SaDialogue dialogue = createDialogue(recipient, null);

        try {
            SaOutgoingMsg reqMsg = new SaOutgoingMsg(StatusCode.INITIAL,
                    dialogue, MSG_TYPE_UPDATE_LICENSE);

            reqMsg.setProperty(PROP_LICENSE_FILENAME, licenseFilename);
            reqMsg.setProperty(PROP_LICENSE_TEXT, licenseText);

            sendMessage(reqMsg);

            return dialogue;
        }
        catch (Exception e) {
            quietlyDeleteDialogue(dialogue);

            throw e;
        }
    }

    public SaDialogue sendConnectivityTestRequest(URI recipient, String testUrl, AgentConnectivityListener listener)
        throws Exception {

        log.debug("Sending " + MSG_TYPE_CONNECTIVITY_TEST + " to " + recipient);

        // Wraps the caller's listener so that connectivity replies reach it through handleMessage.
        AgentConnectivitySaDialogueEventListener eventListener 
            = new AgentConnectivitySaDialogueEventListener(listener);
        SaDialogue dialogue = createDialogue(recipient, eventListener);

        try {
            SaOutgoingMsg reqMsg = new SaOutgoingMsg(StatusCode.INITIAL,
                    dialogue, MSG_TYPE_CONNECTIVITY_TEST);

            reqMsg.setProperty(PROP_JARURL, testUrl);
            reqMsg.setProperty(PROP_TEST_URL, testUrl);

            sendMessage(reqMsg);

            return dialogue;
        }
        catch (Exception e) {
            quietlyDeleteDialogue(dialogue);

            throw e;
        }
    }

    @Override
    public boolean isTransientDialogueUsed(UUID dialogueId, String messageType) {
        // Tells the container which incoming messages belong on a transient dialogue: only
        // response or error replies that carry the fixed metadata id.
        return isNonDialogueMetadataRequestResponse(dialogueId, messageType);
    }

    private boolean isNonDialogueMetadataRequestResponse(UUID dialogueId, String messageType) {
        // Besides MSG_TYPE_RESPONSE, only the literal type "error" matches. Any other type on this
        // id, such as an ack, is not treated as a metadata reply.
        return metaDataDialogueId.equals(dialogueId) && 
                (MSG_TYPE_RESPONSE.equals(messageType) || "error".equals(messageType));
    }
}
