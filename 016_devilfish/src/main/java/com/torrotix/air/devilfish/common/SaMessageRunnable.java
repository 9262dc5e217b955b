/*
 * Handles one received message on a pool thread. It looks up the target app by name and the
 * dialogue by the message's dialogue id, then either passes the message to the app or replies with
 * an error status. A missing app, a missing dialogue, a dialogue owned by another app and a
 * message without a type each lead to an error reply instead of a call to the app. The stored copy
 * of the message is deleted only when all of this finishes without an exception; otherwise the
 * error is logged and the message stays in the message store.
 */
package com.torrotix.air.devilfish.common;

import java.util.UUID;

import org.apache.log4j.Logger;

class SaMessageRunnable 
implements Runnable {

    private static final Logger log = Logger.getLogger(SaContainer.class);

    private final SaAppRegistry appRegistry;
    private final SaDialogueStore dialogueStore;
    private final SaMessageSender messageSender;
    private final SaMessageStore messageStore;
    private final SaRawMsg message;

    /**
     * @param appRegistry
     * @param dialogueStore
     * @param messageSender
     * @param messageStore
     * @param message
     */
    protected SaMessageRunnable(SaAppRegistry appRegistry, 
                                SaDialogueStore dialogueStore,
                                SaMessageSender messageSender, 
                                SaMessageStore messageStore,
                                SaRawMsg message) {
        this.appRegistry = appRegistry;
        this.dialogueStore = dialogueStore;
        this.messageSender = messageSender;
        this.messageStore = messageStore;
        this.message = message;
    }

    public void run() {
        try {
            String appName = message.getAppName();
            SaApp app = appRegistry.getAppForName(appName);
            UUID dialogueId = message.getDialogueId();
            // The dialogue is looked up before the app check so that an APP_NOT_FOUND reply can
            // reuse it; when it is null, sendResponseErrorMessage makes a temporary one.
            SaDialogue dialogue = dialogueStore.getDialogue(dialogueId);
            
            if (app == null) {
                sendAppNotFoundResponseErrorMessage(dialogue);
            }
            else {
                processAppFoundMessage(app, dialogue);
            }
            
            // Because this sits inside the try, an exception anywhere above skips it and leaves
            // the message stored.
            this.messageStore.deleteMessage( this.message );
        }
        catch (Exception e) {
            log.error("Error processing incoming message.", e);
        }
    }

    /**
     * 
     * @param app
     * @param dialogue
     * @throws Exception
     */
    protected void processAppFoundMessage(SaApp app, SaDialogue dialogue) 
    throws Exception {
        if (dialogue == null) {
            processDialogueNotFound(app);
        }
        else {
            processDialogueFound(app, dialogue);
        }
    }

    /**
     * 
     * @param app
     * @throws Exception
     */
    protected void processDialogueNotFound(SaApp app) 
    throws Exception {
        // For an initiating type, the dialogue is created and stored under the sender's id, so
        // later messages in the same conversation find it.
        if (app.isDialogueInitiator(message.getType())) {
            log.debug("No dialogue on message! Creating one for app : " + app.getAppName());
            SaDialogue dialogue = dialogueStore.createDialogue(message.getFromUrl(),
                                                               app.getAppName(),
                                                               message.getDialogueId());
            
            processDialogueFound(app, dialogue);
        }
        else {
            // A DIALOGUE_NOT_FOUND status means the peer is itself reporting a missing dialogue;
            // answering it would send an error back for an error, so it is only logged.
            if (message.getStatusCode().getCode() == StatusCode.DIALOGUE_NOT_FOUND.getCode()) {
                log.error(message.getFromUrl()
                        + " responded with a message that our request did not "
                        + "have a dialogue and one could not be created for app '"
                        + app.getAppName() + "'.");
            }
            else {
                log.error(message.getFromUrl()
                        + " sent a message that did not have a dialogue and one "
                        + "could not be created for app '" + app.getAppName()
                        + "'.");
                // Example: a non-initiating type arrives with an INITIAL status and an unknown
                // dialogue id. A dialogue is created under that id only to address the
                // DIALOGUE_NOT_FOUND reply, and the finally block removes it even if sending
                // fails.
                SaDialogue dialogue = dialogueStore.createDialogue(message.getFromUrl(),
                                                                   app.getAppName(),
                                                                   message.getDialogueId());
                try {
                    sendResponseErrorMessage(StatusCode.DIALOGUE_NOT_FOUND, dialogue);
                }
                finally {
                    dialogueStore.removeDialogue(dialogue.getDialogueId());
                }
            }
        }
    }
    
    protected void processDialogueFound(SaApp app, SaDialogue dialogue) 
    throws Exception {
        // The app found by name must own the dialogue; a message naming app A that carries a
        // dialogue of app B is refused with DIALOGUE_DOES_NOT_MATCH_APP.
        if (!app.getAppName().equals(dialogue.getAppName())) {
            sendDialogueDoesNotMatchAppResponseErrorMessage(dialogue);
        }
        else if (message.getType() == null 
                || message.getType().length() == 0) {
            // Both a null type and an empty type count as missing.
            sendMessageTypeMissingResponseErrorMessage(dialogue);
        }
        else {
            SaIncomingMsg incomingMessage =
                    new SaIncomingMsg(message.getStatusCode(), dialogue, message);
            try {
                log.trace("Sending message type '" + message.getType()
                    + "' to app '" + app.getAppName() + "' from '"
                    + message.getFromUrl() + "' in dialogue '"
                    + dialogue.getDialogueId() + "'.");
                // Any exception the app throws becomes an INTERNAL_SERVER_ERROR reply; if that
                // reply also fails, the exception reaches run and the message stays stored.
                app.handleMessage(incomingMessage);
            }
            catch (Exception e) {
                log.error("Error processing message type '" + message.getType()
                    + "' with app '" + app.getAppName() + "' from '"
                    + message.getFromUrl() + "' in dialogue '"
                    + dialogue.getDialogueId() + "'.", e);
                sendResponseErrorMessage(StatusCode.INTERNAL_SERVER_ERROR, dialogue);
            }
        }
    }
    
    /**
     * 
     * @param dialogue
     */
    protected void sendDialogueDoesNotMatchAppResponseErrorMessage(SaDialogue dialogue)
    throws Exception {
        log.error("Message from '" + message.getFromUrl() 
                + "' contains a dialogue '" + dialogue.getDialogueId()
                + "' to app '" + dialogue.getAppName() 
                + "' but the message requested app '" 
                + message.getAppName() + "'.");
        
        sendResponseErrorMessage(StatusCode.DIALOGUE_DOES_NOT_MATCH_APP, dialogue);
    }

    /**
     * Send error message indicating that the requested app was not recognized.
     * @param dialogue
     */
    protected void sendAppNotFoundResponseErrorMessage(SaDialogue dialogue)
    throws Exception {
        log.error("Message from '" + message.getFromUrl() 
                + "' requested a unrecognized app '" + message.getAppName() + "'.");

        log.error("Unrecognized app requested with name '" + message.getAppName() + "'");
        sendResponseErrorMessage(StatusCode.APP_NOT_FOUND, dialogue);
    }

    /**
     * Send error message when it doesn't have a message type.
     * @param dialogue
     */
    protected void sendMessageTypeMissingResponseErrorMessage(SaDialogue dialogue)
    throws Exception {
        log.error("Message from '" + message.getFromUrl() + "' is missing a message type.");
        sendResponseErrorMessage(StatusCode.REQUEST_MSG_TYPE_MISSING, dialogue);
    }

    /**
     * Send an error response with the given status, using a temporary dialogue
     * if none is supplied.
     * @param status
     * @param dialogue
     */
    protected void sendResponseErrorMessage(StatusCode status, SaDialogue dialogue)
    throws Exception {
        boolean dialogueCreated = false;
        // A null dialogue comes from the APP_NOT_FOUND path. The temporary dialogue uses the
        // message's app name and dialogue id so the peer can match the reply.
        if (dialogue == null) {
            dialogue = dialogueStore.createDialogue(message.getFromUrl(),
                                                    message.getAppName(),
                                                    message.getDialogueId());
            dialogueCreated = true;
        }
        try {
            SaOutgoingMsg outgoingMsg = new SaOutgoingMsg(status, dialogue, "error");
            messageSender.sendMessage(outgoingMsg);
        }
        finally {
            // Only a dialogue made here is removed; a dialogue passed in belongs to the
            // conversation and stays in the store.
            if (dialogueCreated) {
                dialogueStore.removeDialogue(dialogue.getDialogueId());
            }
        }
    }

}
