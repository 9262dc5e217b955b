package com.torrotix.air.devilfish.common;

import java.util.UUID;

/**
 * Satellite applications.
 */
public interface SaApp {

    /**
     * @return app name
     */
    public String getAppName();
  
    /**
     * Initialize the app when the satellite starts up.
     */
    public void initialize();

    /**
     * Deactivate tasks and shutdown the app.
     */
    public void destroy();
    
    /**
     * Set the sender that should be used to send messages back to the
     * sending server
     * 
     * @param sender message sender
     */
    public void setMessageSender(SaMessageSender sender);

    /**
     * Some apps need to be aware of the existance of the dialogue store.
     * 
     * @param store the dialogue store
     */
    public void setDialogStore(SaDialogueStore store);
    
    /**
     * Handle the given message
     * 
     * @param msg the message to handle
     */
    public void handleMessage(SaIncomingMsg msg);

    /**
     * Handle returned message that indicated the dialogue was not found on the
     * remote side
     * 
     * @param request the request message
     */
    public void handleDialogueNotFoundResponse(SaRawMsg request);

    /**
     * Handle message sent without a dialogue that must have one
     * 
     * @param request the message without a dialogue
     */
    public void handleDialogueNotFound(SaRawMsg request);

    /**
     * Check if {@code dialogueName} was initiated by this application.
     * 
     * @param dialogueName the name of the dialogue to check
     * 
     * @return {@code true} if this application is the dialogue initiator,
     *         otherwise {@code false}
     */
    public boolean isDialogueInitiator(String dialogueName);

    /**
     * Check if there is an active and valid {@link SaDialogue} that has been
     * established between the endpoint uniquely identified by {@code fromId}
     * and {@code appName}.
     * 
     * @param fromId the endpoint id the dialogue is shared with
     * @param appName the name of the application that owns the dialogue
     * 
     * @return {@code true} if there is a transient dialogue that can be used,
     *         otherwise {@code false}
     */
    public boolean isTransientDialogueUsed(UUID fromId, String appName);
}
