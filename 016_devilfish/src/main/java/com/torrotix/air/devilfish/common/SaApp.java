package com.torrotix.air.devilfish.common;

/**
 * An SaApp is an object that can send messages to a remote SaApp and receive 
 * messages. 
 */
public interface SaApp {

    /**
     * @return the application name.
     */
    public String getAppName();

    /**
     * Release resource held by the application.
     */
    public void destroy();
    
    /**
     * @param messageSender the messageSender to set
     */
    public void setMessageSender(SaMessageSender messageSender);

    /**
     * @param dialogueStore the dialogueStore to set
     */
    public void setDialogStore(SaDialogueStore dialogueStore);

    /**
     * 
     * @param message
     */
    public void handleMessage(SaIncomingMsg message);

    /**
     * Should return true if a message of the supplied type should initiate
     * a dialog. Otherwise, the message is rejected.
     * @param msgType
     * @return
     */
    public boolean isDialogueInitiator(String msgType);
}
