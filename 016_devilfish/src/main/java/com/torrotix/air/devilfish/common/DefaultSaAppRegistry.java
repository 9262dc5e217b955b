/*
 * Keeps apps in a map keyed by getAppName() and hands each added app the single dialogue store and
 * message sender given to the constructor, which rejects null for either.
 */
package com.torrotix.air.devilfish.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of an app registry simply maps names to apps.
 */
public class DefaultSaAppRegistry implements SaAppRegistry {

    private final SaDialogueStore dialogueStore;
    
    private final SaMessageSender messageSender;
    
    private final Map<String, SaApp> map = new HashMap<String, SaApp>();
    
    public DefaultSaAppRegistry(SaDialogueStore dialogueStore, SaMessageSender messageSender) {
        if (dialogueStore == null) {
            throw new IllegalArgumentException("SaDialogueStore is required");
        }
        if (messageSender == null) {
            throw new IllegalArgumentException("SaMessageSender is required");
        }
        
        this.dialogueStore = dialogueStore;
        this.messageSender = messageSender;
    }

    @Override
    public void addApp(SaApp app) {
        // The app is wired before it goes into the map, so it has its store and sender by the time
        // it can be found by name; adding a second app with the same name replaces the first.
        app.setDialogStore(getDialogueStore());
        app.setMessageSender(getMessageSender());
        map.put(app.getAppName(), app);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public SaApp getAppForName(String name) {
        // Returns null for an unknown name, and the message runnable answers such messages with
        // APP_NOT_FOUND.
        return map.get(name);
    }
    
    /**
     * @return the dialogueStore
     */
    protected SaDialogueStore getDialogueStore() {
        return dialogueStore;
    }
    
    /**
     * @return the messageSender
     */
    protected SaMessageSender getMessageSender() {
        return messageSender;
    }
}
