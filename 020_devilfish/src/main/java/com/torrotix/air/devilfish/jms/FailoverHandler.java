package com.torrotix.air.devilfish.jms;

import javax.jms.Message;

/**
 * Sees every JMS message an agent transport receives, before it is handled, to notice a change of
 * broker.
 */
public interface FailoverHandler {

    void onMessage(Message message);
}
