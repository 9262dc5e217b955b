package com.torrotix.air.devilfish.agentcomm.proto;

import io.netty.channel.Channel;

import java.util.Objects;

/**
 * Creates the RecvHelper of a channel, all sharing one serializer.
 */
public class RecvHelperFactory {
    private final ProtocolSerializer serializer;

    public RecvHelperFactory(ProtocolSerializer serializer) {
        this.serializer = Objects.requireNonNull(serializer);
    }

    public RecvHelper createFromChannel(Channel channel) {
        return new RecvHelper(channel, serializer);
    }
}
