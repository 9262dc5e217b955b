/*
 * Base for apps that talk to remote apps. The registry injects a message sender and a dialogue
 * store through the setters. The protected helpers then create dialogues tagged with this app's
 * getAppName(), send outgoing messages and open conversations. The setters must run before any
 * helper, because each helper reads the injected fields and throws NullPointerException while they
 * are null. A new conversation is a stored dialogue plus an INITIAL message, and if sending fails
 * the dialogue is removed again. Replies to messages that have no dialogue go out in a transient
 * dialogue that the store never keeps.
 */
package com.torrotix.air.devilfish.common;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Provides a base implementation of some common behavior.
 */
public abstract class BaseSaApp implements SaApp {

    private static final Logger log = Logger.getLogger(BaseSaApp.class);
    
    private SaMessageSender messageSender;
    
    private SaDialogueStore dialogueStore;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMessageSender(SaMessageSender messageSender) {
        this.messageSender = messageSender;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDialogStore(SaDialogueStore dialogueStore) {
        this.dialogueStore = dialogueStore;
    }
    
    /**
     * @return the messageSender
     */
    protected SaMessageSender getMessageSender() {
        return messageSender;
    }
    
    /**
     * @return the dialogueStore
     */
    protected SaDialogueStore getDialogueStore() {
        return dialogueStore;
    }
    
    /**
     * Each createDialogue variant passes this app's name, so the dialogue is bound to this app;
     * the message runnable refuses later messages whose dialogue names another app.
     */
    protected SaDialogue createDialogue(URI uri) throws IOException {
        return getDialogueStore().createDialogue(uri, getAppName());
    }
    
    protected SaDialogue createDialogue(URI uri, SaDialogueEventListener listener) throws IOException {
        return getDialogueStore().createDialogue(uri, getAppName(), listener);
    }

    protected SaDialogue createDialogue(URI uri, SaDialogueEventListener listener, UUID dialogueId)
    throws IOException {
        return getDialogueStore().createDialogue(uri, getAppName(), listener, dialogueId);
    }

    protected SaDialogue createTransientDialogue(URI uri, UUID dialogueId) throws IOException {
        return getDialogueStore().createTransientDialogue(uri, getAppName(), dialogueId);
    }

    /**
     * Nothing to set up by default.
     */
    @Override
    public void initialize() {
    }

    /**
     * Answers the sender with DIALOGUE_NOT_FOUND in a dialogue used for this reply only.
     */
    @Override
    public void handleDialogueNotFound(SaRawMsg request) {
        log.error(request.getFromUrl() + " sent a message that did not have a dialogue and one "
                + "could not be created for app '" + getAppName() + "'.");
        try {
            // Reusing the sender's dialogue id lets the peer match the error to its own request;
            // any failure here is logged and swallowed, so the caller never sees it.
            SaDialogue dialogue = createTransientDialogue(request.getFromUrl(), request.getDialogueId());
            sendMessage(new SaOutgoingMsg(StatusCode.DIALOGUE_NOT_FOUND, dialogue, "error"));
        }
        catch (Exception e) {
            log.error("Unable to answer a message without a dialogue", e);
        }
    }

    /**
     * Nothing to do by default; the container has logged it.
     */
    @Override
    public void handleDialogueNotFoundResponse(SaRawMsg request) {
    }

    /**
     * Apps keep their dialogues in the store by default.
     */
    @Override
    public boolean isTransientDialogueUsed(UUID fromId, String appName) {
        return false;
    }

    protected SaDialogue sendSimpleInitialMessage(URI uri, String msgType) 
    throws Exception {
        return sendInitialMessageWithListener(uri, msgType, null);
    }
    
    /**
     * Send the message to begin the conversation.
     * @throws Exception 
     */
    protected SaDialogue sendInitialMessageWithListener(URI uri, String msgType,
            SaDialogueEventListener listener) throws Exception {
        
        // The dialogue is created and stored before the message leaves, so a reply that arrives
        // quickly can find it by id.
        SaDialogue dialogue = createDialogue(uri);
        try {
            if (listener != null) {
                dialogue.setListener(listener);
            }
            sendMessage(new SaOutgoingMsg(StatusCode.INITIAL, dialogue, msgType));
        }
        catch (Exception e) {
            // Removing the dialogue on failure leaves no stored conversation that never started;
            // the original exception is then rethrown unchanged.
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
        return dialogue;
    }
    
    protected void sendMessage(SaOutgoingMsg message) 
    throws Exception {
        // The guard avoids building the log string when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace("Sending " + message.getAppName() + " ["+message.getType()+"] to " + message.getToUrl());
        }
        getMessageSender().sendMessage(message);
    }

    protected void quietlyDeleteDialogue(SaDialogue dialogue) {
        try {
            dialogue.delete();
        }
        catch (IOException e) {
            log.warn("Unable to delete dialogue", e);
        }
    }
}
