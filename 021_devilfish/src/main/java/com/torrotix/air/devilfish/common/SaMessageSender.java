package com.torrotix.air.devilfish.common;

/**
 * Sends the messages apps write.
 */
public interface SaMessageSender extends SaStartable {

    void sendMessage(SaOutgoingMsg message) throws Exception;
}
