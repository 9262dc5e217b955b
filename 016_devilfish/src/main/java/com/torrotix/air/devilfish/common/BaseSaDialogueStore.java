/*
 * Builds SaDialogue objects bound to this store and saves each one through storeDialogue before
 * returning it. Storage, lookup, removal and the listener and transient variants are left to
 * subclasses.
 */
package com.torrotix.air.devilfish.common;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class BaseSaDialogueStore implements SaDialogueStore {

    private static final Logger log = Logger.getLogger(BaseSaDialogueStore.class);
    
    @Override
    public SaDialogue createDialogue(URI toUrl, String appName) 
    throws IOException {
        SaDialogue dialogue = new SaDialogue(this, toUrl, appName);
        
        log.debug("DialogueStore.createDialogue() toUrl: " + toUrl + ", appName: " + appName + ", id: " + dialogue.getDialogueId());
        storeDialogue(dialogue);
        return dialogue;
    }

    /**
     * These two overloads replace the interface defaults, so a dialogue made through them carries
     * no listener and the listener overloads are never called.
     */
    @Override
    public SaDialogue createDialogue(URI toUrl, String appName, UUID dialogueId)
        throws IOException {
        SaDialogue dialogue = new SaDialogue(this, toUrl, appName, dialogueId);

        log.debug("DialogueStore.createDialogue() toUrl: " + toUrl + ", appName: " + appName + ", id: " + dialogue.getDialogueId());
        storeDialogue(dialogue);
        return dialogue;
    }
}
