/*
 * Describes an inbound connection by its channel id, local and remote addresses, and an optional
 * target that may be unknown at first. withTarget returns a new copy with the target set and
 * leaves the original unchanged. toString renders the details for logs.
 */
package com.torrotix.air.agentrelay.proxy;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;

import io.netty.channel.ChannelId;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class PreConnectionInfo {
    private final ChannelId id;
    private final SocketAddress local;
    private final SocketAddress remote;
    private final InetSocketAddress target;

    public PreConnectionInfo(ChannelId id,
            SocketAddress local,
            SocketAddress remote,
            InetSocketAddress target) {
        this.id = id;
        this.local = local;
        this.remote = remote;
        this.target = target;
    }

    @Override
    public String toString() {
        // The target part is added only when a target is set: for host example.com and port 443 it
        // reads " target=example.com:443", and getHostString returns the given name without any
        // reverse lookup.
        String targetStr = "";
        if (target != null) {
            targetStr = String.format(" target=%s:%d",
                    target.getHostString(),
                    target.getPort());
        }
        return String.format("ch=%s local=%s remote=%s%s",
                id,
                ACLoggers.formatSocketAddress(local),
                ACLoggers.formatSocketAddress(remote),
                targetStr);
    }

    public PreConnectionInfo withTarget(InetSocketAddress target) {
        return new PreConnectionInfo(id, local, remote, target);
    }

    public ChannelId getId() {
        return id;
    }

    public SocketAddress getLocal() {
        return local;
    }

    public SocketAddress getRemote() {
        return remote;
    }

    public InetSocketAddress getTarget() {
        return target;
    }
}
