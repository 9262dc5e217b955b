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
    public SaDialogue createDialogue(URI toUrl, String appName) 
    throws IOException;

    /**
     *
     * @param toUrl
     * @param appName
     * @param dialogueId
     * @return
     * @throws IOException
     */
    public SaDialogue createDialogue(URI toUrl, String appName, UUID dialogueId)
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
