package com.torrotix.air.devilfish.common;

import java.io.IOException;
import java.util.List;

/**
 * Keeps raw messages until they are handled or sent, so they survive a restart.
 */
public interface SaMessageStore {

    void storeMessage(SaRawMsg message) throws IOException;

    void deleteMessage(SaRawMsg message) throws IOException;

    List<SaRawMsg> restoreAllMessages() throws IOException;
}
