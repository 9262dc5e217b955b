package com.torrotix.air.devilfish.common;

import java.io.IOException;

/**
 * Carries raw messages between containers; incoming ones go to the receiver.
 */
public interface SaTransport extends SaStartable {

    void setSaMessageReceiver(SaMessageReceiver messageReceiver);

    void sendMessage(SaRawMsg msg) throws IOException;
}
