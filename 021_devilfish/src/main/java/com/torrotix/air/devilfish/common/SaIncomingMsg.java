/*
 * Pairs a received raw message with its status code and dialogue for app.handleMessage.
 */
package com.torrotix.air.devilfish.common;

public class SaIncomingMsg extends SaMessage {
    private static final long serialVersionUID = -6568705672934627605L;

    public SaIncomingMsg(StatusCode code, SaDialogue dialogue,
            SaRawMsg unprocessedMsg) {
        super(code, dialogue, unprocessedMsg);
    }
}
