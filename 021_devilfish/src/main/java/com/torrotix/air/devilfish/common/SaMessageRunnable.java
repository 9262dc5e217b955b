/*
 * Handles one received raw message as a Runnable. It looks up the app named in the message, gets
 * either a transient dialogue or the stored one, and either passes the message to the app or sends
 * an error reply. It then deletes the message from the message store. The path runs from run
 * through processAppFoundMessage to processDialogueNotFound or processDialogueFound, and every
 * error reply ends in sendResponseErrorMessage. Tracer calls bracket the work, and in the finally
 * block the receiver is told the message was handled whether or not processing threw.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;

import java.util.UUID;

import org.apache.log4j.Logger;

class SaMessageRunnable
implements Runnable {

    private static final Logger log = Logger.getLogger(
            SaMessageRunnable.class);

    private final SaAppRegistry appRegistry;

    private final SaDialogueStore dialogueStore;

    private final SaMessageReceiver messageReceiver;

    private final SaMessageSender messageSender;

    private final SaMessageStore messageStore;

    private final SaRawMsg message;

    protected SaMessageRunnable(SaAppRegistry appRegistry,
            SaDialogueStore dialogueStore,
            SaMessageReceiver messageReceiver,
            SaMessageSender messageSender, SaMessageStore messageStore,
            SaRawMsg message) {
        super();
        this.appRegistry = appRegistry;
        this.dialogueStore = dialogueStore;
        this.messageReceiver = messageReceiver;
        this.messageSender = messageSender;
        this.messageStore = messageStore;
        this.message = message;
    }

    @Override
    public void run() {
        DevilfishPerfTracer tracer =
                DevilfishPerfTracerLookup.get();
        // The id is read once so that the tracer calls in the finally block use the same value as
        // the start of handling.
        UUID dialogueId = this.message.getDialogueId();
        tracer.didDispatchMessage(this.message.getDialogueId());
        tracer.willHandleMessage(dialogueId);
        // deleteMessage is the last step in the try block, so any Throwable thrown before it,
        // including Errors, leaves the message undeleted; the failure is only logged.
        try {
            // Attempt to find an app to process this message type
            String appName = this.message.getAppName();
            SaApp app = this.appRegistry.getAppForName(appName);

            SaDialogue dialogue;
            // A transient dialogue is used only when an app exists and it asks for one for this
            // dialogue id and message type. Otherwise the store is asked, and it may return null.
            if (app != null
                    && app.isTransientDialogueUsed(dialogueId,
                            this.message.getType())) {

                // Create a temporary dialogue just for this message and do
                //  not persist it.
                dialogue = this.dialogueStore.createTransientDialogue(
                        this.message.getFromUrl(), appName,
                        dialogueId);
            }
            else {
                // Get the current dialogue for the incoming message
                dialogue = this.dialogueStore.getDialogue(dialogueId);
            }

            // When no app is found, the dialogue may still be null; sendResponseErrorMessage then
            // creates a transient one so the reply can be addressed.
            if (app != null) {
                processAppFoundMessage(app, dialogue);
            }
            else {
                // no app is registered under the requested name
                sendAppNotFoundResponseErrorMessage(dialogue);
            }

            // The message has been successfully processed, so delete it now
            //  from the store.
            this.messageStore.deleteMessage(this.message);
        }
        catch (Throwable t) {
            log.error("Error processing incoming message.", t);
        }
        finally {
            if (this.messageReceiver != null) {
                this.messageReceiver.onMessageHandled(this.message);
            }
            tracer.didHandleMessage(dialogueId);
        }
    }

    protected SaRawMsg getMessage() {
        return this.message;
    }

    protected void processAppFoundMessage(SaApp app,
            SaDialogue dialogue)
            throws Exception {
        // A null dialogue means the store has none under this id, so the app's rules decide what
        // happens next.
        if (dialogue == null) {
            // no stored dialogue; the app decides whether one is created
            processDialogueNotFound(app);
        }
        else {
            processDialogueFound(app, dialogue);
        }
    }

    protected void processDialogueNotFound(SaApp app)
            throws Exception {
        // The checks are tried in order: initiator message types get a new stored dialogue; a
        // DIALOGUE_NOT_FOUND status, compared by numeric code, goes to
        // handleDialogueNotFoundResponse; anything else goes to handleDialogueNotFound.
        if (app.isDialogueInitiator(this.message.getType())) {
            // this message type starts a new dialogue, so create one
            log.debug("No dialogue on message! Creating one for app : "
                    + app.getAppName());

            // The new dialogue reuses the incoming message's dialogue id, so later messages with
            // that id find it in the store.
            SaDialogue dialogue = this.dialogueStore.createDialogue(
                    this.message.getFromUrl(),
                    app.getAppName(), null, this.message.getDialogueId());

            // continue processing with the new dialogue
            processDialogueFound(app, dialogue);
        }
        else if (this.message.getStatusCode().getCode()
                == StatusCode.DIALOGUE_NOT_FOUND.getCode()) {
            log.warn(this.message.getFromUrl()
                    + " responded with a message that our request did "
                    + "not have a dialogue and one could not be created "
                    + "for app '"
                    + app.getAppName() + "': "
                    + this.message.getDialogueId());
            app.handleDialogueNotFoundResponse(this.message);
        }
        else {
            app.handleDialogueNotFound(this.message);
        }
    }

    protected void processDialogueFound(SaApp app,
            SaDialogue dialogue)
            throws Exception {
        // The app-name check comes before the type check, so a dialogue owned by another app is
        // rejected even when the type is missing. equals is called on the app's name, so that name
        // must not be null.
        if (!(app.getAppName().equals(dialogue.getAppName()))) {
            // if the dialogue belongs to a different app, send an error
            //  back (need dialogue to send it back to the right place)
            sendDialogueDoesNotMatchAppResponseErrorMessage(dialogue);
        }
        else if (this.message.getType() == null
                || this.message.getType().length() == 0) {
            sendMessageTypeMissingResponseErrorMessage(dialogue);
        }
        else {
            // finally, make the call to the app with the incoming message
            SaIncomingMsg incomingMessage = new SaIncomingMsg(
                    this.message.getStatusCode(), dialogue,
                    this.message);
            // Exceptions from the app are caught here and turned into an INTERNAL_SERVER_ERROR
            // reply. processDialogueFound then returns normally, and run still deletes the
            // message.
            try {
                log.trace("Sending message type '" + this.message.getType()
                        + "' to app '" + app.getAppName() + "' from '"
                        + this.message.getFromUrl() + "' in dialogue '"
                        + dialogue.getDialogueId() + "'.");
                app.handleMessage(incomingMessage);
            }
            catch (Exception e) {
                log.error("Error processing message type '"
                        + this.message.getType()
                        + "' with app '" + app.getAppName() + "' from '"
                        + this.message.getFromUrl() + "' in dialogue '"
                        + dialogue.getDialogueId() + "'.", e);
                sendResponseErrorMessage(StatusCode.INTERNAL_SERVER_ERROR,
                        dialogue);
            }
        }
    }

    protected void sendDialogueDoesNotMatchAppResponseErrorMessage(
            SaDialogue dialogue)
                   throws Exception {
        log.error("Message from '" + this.message.getFromUrl()
                + "' contains a dialogue '" + dialogue.getDialogueId()
                + "' to app '" + dialogue.getAppName() + "' but the"
                + " message requested app '"
                + this.message.getAppName() + "'.");
        sendResponseErrorMessage(StatusCode.DIALOGUE_DOES_NOT_MATCH_APP,
                dialogue);
    }

    protected void sendAppNotFoundResponseErrorMessage(
            SaDialogue dialogue)
                   throws Exception {
        log.error("Message from '" + this.message.getFromUrl()
                + "' requested a unrecognized app '"
                + this.message.getAppName() + "'.");
        log.error("Unrecognized app requested with name '"
                + this.message.getAppName() + "'");
        sendResponseErrorMessage(StatusCode.APP_NOT_FOUND, dialogue);
    }

    protected void sendMessageTypeMissingResponseErrorMessage(
            SaDialogue dialogue)
                   throws Exception {
        log.error("Message from '" + this.message.getFromUrl()
                + "' is missing a message type.");
        sendResponseErrorMessage(StatusCode.REQUEST_MSG_TYPE_MISSING,
                dialogue);
    }

    protected void sendResponseErrorMessage(StatusCode status,
            SaDialogue dialogue)
                  throws Exception {
        // SaOutgoingMsg reads the dialogue's to URL, so a dialogue is required. A transient one
        // built from the message's from URL, app name and dialogue id is used and is not
        // persisted.
        if (dialogue == null) {
            dialogue = this.dialogueStore.createTransientDialogue(
                    this.message.getFromUrl(),
                    this.message.getAppName(),
                    this.message.getDialogueId());
        }
        // Every error reply has message type "error"; the status code carries the reason.
        SaOutgoingMsg outgoingMsg = new SaOutgoingMsg(
                status, dialogue, "error");
        this.messageSender.sendMessage(outgoingMsg);
    }
}
