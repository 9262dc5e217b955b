package com.torrotix.air.devilfish.agentcomm;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * The keep-alive sent when nothing else was written for a while: a text frame "NOIDLE" that the
 * peer drops unread.
 */
public final class NoIdleMessage {
    public static final NoIdleMessage INSTANCE = new NoIdleMessage();

    private static final String TEXT = "NOIDLE";

    private NoIdleMessage() {
    }

    /** A new frame on each call, because a written frame is released. */
    public TextWebSocketFrame toFrame() {
        return new TextWebSocketFrame(TEXT);
    }

    @Override
    public String toString() {
        return TEXT;
    }
}
