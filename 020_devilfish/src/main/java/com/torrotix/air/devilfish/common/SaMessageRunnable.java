/*
 * Handles one received raw message, one runnable per message. run looks up the app by the
 * message's app name and the dialogue by its id. processAppFoundMessage then routes the message to
 * processDialogueFound or processDialogueNotFound. These either pass an SaIncomingMsg to the app
 * or send an "error" SaOutgoingMsg with a status code through sendResponseErrorMessage. The stored
 * copy of the message is deleted only when handling returns without throwing. The receiver's
 * onMessageHandled and the tracer's didHandleMessage run in every case. Dialogues created only to
 * carry an error reply are removed from the store again.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A runnable class that represents a single message.
 *
 */
class SaMessageRunnable
implements Runnable {
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(SaContainer.class);


    
    // 1. appRegistry
    private final SaAppRegistry appRegistry;
    
    // 2. dialogueStore
    private final SaDialogueStore dialogueStore;
    
    // 3. messageReceiver
    private final SaMessageReceiver messageReceiver;
    
    // 4. messageSender
    private final SaMessageSender messageSender;
    
    // 5. messageStore
    private final SaMessageStore messageStore;
    
    
    
    // the raw message that we are managing
    private final SaRawMsg message;
    
    
    /**
     * Create the SaMessageRunnable.
     */
    protected SaMessageRunnable(SaAppRegistry appRegistry,
                                SaDialogueStore dialogueStore,
                                SaMessageReceiver messageReceiver,
                                SaMessageSender messageSender,
                                SaMessageStore messageStore,
                                SaRawMsg message) {
        this.appRegistry = appRegistry;
        this.dialogueStore = dialogueStore;
        this.messageReceiver = messageReceiver;
        this.messageSender = messageSender;
        this.messageStore = messageStore;
        this.message = message;
    }
    
    
    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {
        // The tracer is fetched once so that the same instance closes the bracket in the finally
        // block.
        DevilfishPerfTracer tracer = 
            DevilfishPerfTracerLookup.get();
        
        // used in finally block
        UUID dialogueId = message.getDialogueId();
        
        // message received, bracket the handling
        tracer.didDispatchMessage(message.getDialogueId());
        // Paired with didHandleMessage in the finally block, so every willHandleMessage gets a
        // matching end event.
        tracer.willHandleMessage(dialogueId);
        
        try {
            String appName = message.getAppName();
            SaApp app = appRegistry.getAppForName(appName);
            // May return null. The lookup happens even when the app is missing, so that an
            // app-not-found reply can use an existing dialogue.
            SaDialogue dialogue = dialogueStore.getDialogue(dialogueId);
            
            // With no app, the dialogue may still be null. sendResponseErrorMessage then creates a
            // temporary one to address the reply.
            if (app == null) {
                // fail if app does not exist
                sendAppNotFoundResponseErrorMessage(dialogue);
            }
            else {
                processAppFoundMessage(app, dialogue);
            }
            
            // remove the handled message from the store
            messageStore.deleteMessage(message);
        }
    
        catch(Throwable t) {
            // Catching Throwable keeps the pool thread alive. It also skips deleteMessage, so a
            // failed message stays in the message store.
            log.error("Error processing incoming message.", t);
        }
        
        finally {
            // remove from queue before returning
            if (messageReceiver != null) {
                // Clears the message from the receiver's duplicate-guard set, so the same message
                // can be accepted again. A null receiver is allowed.
                messageReceiver.onMessageHandled(message);
            }
            
            // handling of message is now complete regardless
            // of the result of the handling method
            tracer.didHandleMessage(dialogueId);
        }
    }
    
    
    /**
     * @return the message this runnable represents
     */
    protected SaRawMsg getMessage() {
        // The receiver reads this when the executor drops queued runnables, so it can clear their
        // messages from its duplicate-guard set.
        return this.message;
    }
    
    
    /**
     * @param app the app
     * @param dialogue this dialogue
     */
    protected void processAppFoundMessage(SaApp app,
            SaDialogue dialogue) throws Exception {
        // A null dialogue means the store had no dialogue under the message's id.
        if (dialogue == null) {
            processDialogueNotFound(app);
        }
        else {
            processDialogueFound(app, dialogue);
        }
    }
    
    
    /**
     * @param app the app we are processing this message for
     */
    protected void processDialogueNotFound(SaApp app)
    throws Exception {
        // If the message type starts dialogues, a new dialogue is created under the message's own
        // id with no listener. It is then handled exactly like a found dialogue.
        if (app.isDialogueInitiator(message.getType())) {
            log.debug("No dialogue on message! Creating one for app : " + app.getAppName());
            SaDialogue dialogue = dialogueStore.createDialogue(
                    message.getFromUrl(), app.getAppName(), null,
                    message.getDialogueId());
            processDialogueFound(app, dialogue);
        }
        else if (message.getStatusCode().getCode() == StatusCode.DIALOGUE_NOT_FOUND.getCode()) {
            // A reply carrying DIALOGUE_NOT_FOUND is passed to the app. No error reply is sent
            // back for it.
            log.error(message.getFromUrl() + " responded with a message that "
                    + "our request did not have a dialogue and one could "
                    + "not be created for app '"
                    + app.getAppName() + "'.");
            
            app.handleDialogueNotFoundResponse(message);
            
        }
        else {
            log.error(message.getFromUrl()
                      + " sent a message that did not have a dialogue and one "
                      + "could not be created for app '"
                      + app.getAppName()
                      + "'.");

            // The dialogue exists only to address the error reply. The finally block removes it
            // even if sending throws.
            SaDialogue dialogue = dialogueStore.createDialogue(message.getFromUrl(),
                                                               app.getAppName(),
                                                               null, message.getDialogueId());
            
            try {
                sendResponseErrorMessage(StatusCode.DIALOGUE_NOT_FOUND, dialogue);
            }
            finally {
                dialogueStore.removeDialogue(dialogue.getDialogueId());
            }
        }
    }
    
    
    /**
     * @param app the app we are processing this message for
     * @param dialogue this dialogue
     */
    protected void processDialogueFound(SaApp app, SaDialogue dialogue)
    throws Exception {
        // Catches a dialogue reached through the wrong app. For example, a dialogue stored for app
        // "a" but addressed by a message naming app "b" gets DIALOGUE_DOES_NOT_MATCH_APP.
        if (!app.getAppName().equals(dialogue.getAppName())) {
            sendDialogueDoesNotMatchAppResponseErrorMessage(dialogue);
        }
        else if (message.getType() == null
                || message.getType().length() == 0) {
            // A null or empty type cannot be dispatched to the app, so the sender gets
            // REQUEST_MSG_TYPE_MISSING instead.
            sendMessageTypeMissingResponseErrorMessage(dialogue);
        }
        else {
            // The incoming message keeps the raw message's status code, so the app can tell
            // replies from requests.
            SaIncomingMsg incomingMessage = new SaIncomingMsg(message.getStatusCode(),
                                                              dialogue,
                                                              message);
            try {
                // app to process this message type   
                log.trace(
                        "Sending message type '" + message.getType()
                        + "' to app '" + app.getAppName()
                        + "' from '" + message.getFromUrl()
                        + "' in dialogue '" + dialogue.getDialogueId() + "'.");
                
                app.handleMessage(incomingMessage);
            }
            catch (Exception e) {
                // An exception from the app is logged and answered here, not rethrown. run
                // therefore still deletes the message from the store.
                log.error(
                        "Error processing message type '" + message.getType()
                            + "' with app '" + app.getAppName()
                            + "' from '" + message.getFromUrl()
                            + "' in dialogue '" + dialogue.getDialogueId() + "'.", e);
                
                // This send may itself throw. That exception reaches run's catch, and the message
                // is kept in the store.
                sendResponseErrorMessage(StatusCode.INTERNAL_SERVER_ERROR, dialogue);
            }
        }
    }

    
    
    /**
     * @param dialogue the currently active dialogue
     */
    protected void sendDialogueDoesNotMatchAppResponseErrorMessage(
            SaDialogue dialogue)
            throws Exception {
        log.error("Message from '" + message.getFromUrl() 
                  + "' contains a dialogue '" + dialogue.getDialogueId()
                  + "' to app '" + dialogue.getAppName()
                  + "' but the message requested app '" + message.getAppName()
                  + "'.");
        // send error to client
        sendResponseErrorMessage(StatusCode.DIALOGUE_DOES_NOT_MATCH_APP, dialogue);
    }
    
    
    /**
     * @param dialogue the current dialogue
     */
    protected void sendAppNotFoundResponseErrorMessage(SaDialogue dialogue)
    throws Exception {
        log.error("Message from '" + message.getFromUrl()
                + "' requested a unrecognized app '"
                + message.getAppName() + "'.");
        
        log.error("Unrecognized app requested with name '" + message.getAppName() + "'");
        
        // send error
        sendResponseErrorMessage(StatusCode.APP_NOT_FOUND, dialogue);
    }
    
    
    /**
     * @param dialogue the dialogue with the missing message
     * type.
     */
    protected void sendMessageTypeMissingResponseErrorMessage(
            SaDialogue dialogue)
        throws Exception {
        
        log.error("Message from '" + message.getFromUrl()
                + "' is missing a message type.");

        // send error
        sendResponseErrorMessage(StatusCode.REQUEST_MSG_TYPE_MISSING, dialogue);
    }
    
    
    /**
     * @param status the status of the response
     * @param dialogue the current dialogue, or null to use a temporary one.
     */
    protected void sendResponseErrorMessage(StatusCode status,
                                            SaDialogue dialogue)
    throws Exception {
        boolean dialogueCreated = false;
        // Null arrives when the app was not found and the store held no dialogue for the message's
        // id.
        if (dialogue == null) {
            // This goes through createDialogue, so the temporary dialogue is stored and traced
            // under the message's id, then removed in the finally block.
            dialogue = dialogueStore.createDialogue(message.getFromUrl(),
                                                    message.getAppName(),
                                                    null, message.getDialogueId());
            dialogueCreated = true;
        }
        try {
            SaOutgoingMsg outgoingMsg = new SaOutgoingMsg(status, dialogue, "error");
            messageSender.sendMessage(outgoingMsg);
        }
        finally {
            // Only a dialogue created here is removed. A dialogue passed in by the caller stays in
            // the store.
            if (dialogueCreated) {
                dialogueStore.removeDialogue(dialogue.getDialogueId());
            }
        }
    }
}
