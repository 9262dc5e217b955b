/*
 * Holds an immutable snapshot of one proxied connection. It records the requested target, plus the
 * channel ids and the local and remote socket addresses of both the inbound and the outbound leg.
 * CopyHandler receives one of these and embeds its toString output in every log line it writes.
 */
package com.torrotix.air.agentrelay.proxy;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;

import io.netty.channel.ChannelId;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class ConnectionInfo {
    private final InetSocketAddress target;
    private final ChannelId inId;
    private final ChannelId outId;
    private final SocketAddress inLocal;
    private final SocketAddress inRemote;
    private final SocketAddress outLocal;
    private final SocketAddress outRemote;

    /**
     * Stores each argument as given; none is checked for null, so a missing address shows up only
     * in the formatted log text.
     */
    public ConnectionInfo(InetSocketAddress target,
            ChannelId inId,
            ChannelId outId,
            SocketAddress inLocal,
            SocketAddress inRemote,
            SocketAddress outLocal,
            SocketAddress outRemote) {
        this.target = target;
        this.inId = inId;
        this.outId = outId;
        this.inLocal = inLocal;
        this.inRemote = inRemote;
        this.outLocal = outLocal;
        this.outRemote = outRemote;
    }

    @Override
    public String toString() {
        // Prints the inbound channel id as ch and the four addresses through
        // ACLoggers.formatSocketAddress; the target and the outbound channel id are kept but left
        // out of this text.
        return String.format(
                "ch=%s inlocal=%s inremote=%s outlocal=%s outremote=%s",
                getInId(),
                ACLoggers.formatSocketAddress(getInLocal()),
                ACLoggers.formatSocketAddress(getInRemote()),
                ACLoggers.formatSocketAddress(getOutLocal()),
                ACLoggers.formatSocketAddress(getOutRemote()));
    }

    public InetSocketAddress getTarget() {
        return target;
    }
    public ChannelId getInId() {
        return inId;
    }
    public ChannelId getOutId() {
        return outId;
    }
    public SocketAddress getInLocal() {
        return inLocal;
    }
    public SocketAddress getInRemote() {
        return inRemote;
    }
    public SocketAddress getOutLocal() {
        return outLocal;
    }
    public SocketAddress getOutRemote() {
        return outRemote;
    }
}
