package com.torrotix.air.devilfish.common;

/**
 * Receives raw messages handed in by the transport. It must be started before messages arrive.
 */
public interface SaMessageReceiver 
extends SaStartable {

    /**
     * @param message
     */
    public void handleMessage(SaRawMsg message) 
    throws Exception;

    /**
     * Called once handling of the message ended, whatever the result.
     */
    public void onMessageHandled(SaRawMsg message);
}
