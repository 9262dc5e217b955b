package com.torrotix.air.devilfish.agentcomm.proto;

/**
 * A message that SendHelper stamps with the id it is sent under.
 */
public interface HasMessageId {
    void setMessageId(String messageId);
}
