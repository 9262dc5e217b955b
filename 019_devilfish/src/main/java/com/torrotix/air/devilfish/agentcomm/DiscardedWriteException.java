package com.torrotix.air.devilfish.agentcomm;

import java.io.IOException;

/**
 * Fails a write whose data was dropped because the channel is closing.
 */
public class DiscardedWriteException extends IOException {
    private static final long serialVersionUID = 1L;

    public DiscardedWriteException(String message) {
        super(message);
    }
}
