/*
 * Turns the text of frames received on one channel into typed messages through the shared
 * ProtocolSerializer, and logs each one at debug level. Keep-alive frames are never parsed and
 * only logged, to their own logger. Each instance is bound to one channel so that every log line
 * can name its id, both socket addresses and the remote endpoint id.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;

import io.netty.channel.Channel;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Reads received frame text of one channel into messages, logging each one (see ACLoggers).
 */
public class RecvHelper {
    /**
     * Two static loggers, shared by all instances, so that message logging and keep-alive logging
     * can be switched on independently.
     */
    private static final Logger recv = ACLoggers.msg.recv;
    private static final Logger noidleRecv = ACLoggers.noidle.recv;

    private final Channel channel;
    private final ProtocolSerializer serializer;

    public RecvHelper(Channel channel, ProtocolSerializer serializer) {
        this.channel = Objects.requireNonNull(channel);
        this.serializer = Objects.requireNonNull(serializer);
    }

    /**
     * Deserializes first and logs after, so a frame that fails to read throws
     * MessageDeserializationException and leaves no Recv line; the isDebugEnabled check skips
     * building the address strings when debug is off.
     */
    public <T> T recv(Class<T> type, String text) throws MessageDeserializationException {
        T msg = serializer.deserialize(type, text);
        if (recv.isDebugEnabled()) {
            recv.debug(String.format("Recv: ch=%s local=%s remote=%s src=%s class=%s",
                    channel.id(),
                    ACLoggers.formatSocketAddress(channel.localAddress()),
                    ACLoggers.formatSocketAddress(channel.remoteAddress()),
                    EndpointIdAttrs.getRemoteId(channel), msg.getClass().getSimpleName()));
        }
        return msg;
    }

    /** A keep-alive carries nothing; it is only logged. */
    public void recvNoIdle(String text) {
        if (noidleRecv.isDebugEnabled()) {
            noidleRecv.debug(String.format("Recv: ch=%s local=%s remote=%s src=%s text=%s",
                    channel.id(),
                    ACLoggers.formatSocketAddress(channel.localAddress()),
                    ACLoggers.formatSocketAddress(channel.remoteAddress()),
                    EndpointIdAttrs.getRemoteId(channel), text));
        }
    }
}
