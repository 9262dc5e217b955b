package com.torrotix.air.devilfish.common;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

/**
 * The dialogue store contains information about the conversation between this
 * container and a container running on another system.
 *
 */
public interface SaDialogueStore {

    /**
     * 
     * @param toUrl
     * @param appName
     * @return
     * @throws IOException
     */
    public default SaDialogue createDialogue(URI toUrl, String appName) 
    throws IOException {
        return createDialogue(toUrl, appName, (SaDialogueEventListener) null);
    }

    /**
     *
     * @param toUrl
     * @param appName
     * @param dialogueId
     * @return
     * @throws IOException
     */
    public default SaDialogue createDialogue(URI toUrl, String appName, UUID dialogueId)
    throws IOException {
        return createDialogue(toUrl, appName, null, dialogueId);
    }

    /**
     * Creates and stores a dialogue with a random id whose responses go to the listener (may be null).
     */
    public SaDialogue createDialogue(URI toUrl, String appName, SaDialogueEventListener listener)
    throws IOException;

    /**
     * Creates and stores a dialogue with the given id whose responses go to the listener (may be null).
     */
    public SaDialogue createDialogue(URI toUrl, String appName, SaDialogueEventListener listener,
            UUID dialogueId)
    throws IOException;

    /**
     * Creates a dialogue for one message that is never stored.
     */
    public SaDialogue createTransientDialogue(URI toUrl, String appName, UUID dialogueId)
    throws IOException;

    /**
     * 
     * @param dialogue
     * @throws IOException
     */
    public void storeDialogue(SaDialogue dialogue)
    throws IOException;
    
    /**
     * 
     * @param dialogueId
     * @throws IOException
     */
    public void removeDialogue(UUID dialogueId)
    throws IOException;

    /**
     * 
     * @param dialogueId
     * @return
     * @throws IOException
     */
    public SaDialogue getDialogue(UUID dialogueId)
    throws IOException;
}
