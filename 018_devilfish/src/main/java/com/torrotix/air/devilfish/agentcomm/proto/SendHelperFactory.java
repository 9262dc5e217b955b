package com.torrotix.air.devilfish.agentcomm.proto;

import io.netty.channel.Channel;

import java.util.Objects;

/**
 * Creates the SendHelper of a channel, all sharing one serializer.
 */
public class SendHelperFactory {
    private final ProtocolSerializer serializer;

    public SendHelperFactory(ProtocolSerializer serializer) {
        this.serializer = Objects.requireNonNull(serializer);
    }

    public SendHelper createFromChannel(Channel channel) {
        return SendHelper.forChannel(channel, serializer);
    }
}
