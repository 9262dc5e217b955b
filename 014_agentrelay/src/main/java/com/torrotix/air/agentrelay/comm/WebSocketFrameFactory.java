/*
 * Builds the relay's init message as a JSON text frame for a given channel. Identity fields fixed
 * at construction (id, name, version, invocation id and time, relay home, features) are combined
 * with values read at call time: platform details from PlatformHelper and the channel's local and
 * remote addresses. The message is logged, serialized with the shared ProtocolSerializer and
 * wrapped in a TextWebSocketFrame.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayInitMessage;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class WebSocketFrameFactory {
    private final static Logger log = Logger.getLogger(WebSocketFrameFactory.class);

    private final RelayId relayId;
    private final String name;
    private final String version;
    private final File relayHome;
    /**
     * The invocation id and time are supplied once, so every frame this instance builds reports
     * the same pair.
     */
    private final long invocationTime;
    private final UUID invocationId;
    private final RelayFeatures features;
    private final PlatformHelper platformHelper;
    private final ProtocolSerializer serializer;

    public WebSocketFrameFactory(RelayId relayId, String name, String version, UUID invocationId, long invocationTime,
            File relayHome, RelayFeatures features, PlatformHelper platformHelper, ProtocolSerializer serializer)
    {
        this.relayId = Objects.requireNonNull(relayId);
        this.name = Objects.requireNonNull(name);
        this.version = Objects.requireNonNull(version);
        this.invocationId = Objects.requireNonNull(invocationId);
        this.invocationTime = invocationTime;
        this.relayHome = Objects.requireNonNull(relayHome);
        this.features = Objects.requireNonNull(features);
        this.platformHelper = Objects.requireNonNull(platformHelper);
        this.serializer = Objects.requireNonNull(serializer);
    }

    /**
     * Addresses are read from the channel at call time. When an address is not an
     * InetSocketAddress or has no resolved InetAddress, its ip and hardware address fall back to
     * "" and its port to 0.
     */
    public TextWebSocketFrame createRelayInitMessageFrame(Channel ch) {
        SocketAddress localAddress = ch.localAddress();
        SocketAddress remoteAddress = ch.remoteAddress();

        RelayInitMessage msg = new RelayInitMessage();
        msg.setId(relayId);
        msg.setName(name);
        msg.setVersion(version);
        msg.setInvocationId(invocationId);
        msg.setInvocationTime(invocationTime);
        // The hardware fingerprint, host name and pid are fetched from PlatformHelper on every
        // call rather than cached.
        msg.setHardwareFingerprint(platformHelper.getNetworkHardwareFingerprint());
        msg.setIp(getIp(localAddress));
        msg.setPort(getPort(localAddress));
        msg.setRemoteIp(getIp(remoteAddress));
        msg.setRemotePort(getPort(remoteAddress));
        msg.setHostName(platformHelper.getSystemHostName());
        // The MAC address is looked up for this channel's local IP.
        msg.setHardwareAddress(getHardwareAddress(localAddress));
        msg.setRelayHome(relayHome.getAbsolutePath());
        msg.setPid(platformHelper.getPid());
        msg.setChannelId(ch.id().toString());
        msg.setFeatures(features);

        // The log line leaves out the name, remote address, host name and channel id, even though
        // the message carries them.
        log.info(String.format("Sending relay info: id=%s ver=%s invid=%s invt=%d hwfp=%s ip=%s port=%d hwaddr=%s dir=[%s] pid=%d features=%s",
                msg.getId(), msg.getVersion(), msg.getInvocationId(),
                msg.getInvocationTime(), msg.getHardwareFingerprint(),
                msg.getIp(), msg.getPort(), msg.getHardwareAddress(),
                msg.getRelayHome(), msg.getPid(),
                msg.getFeatures()));

        String json = serializer.serialize(msg);
        return new TextWebSocketFrame(json);
    }

    private String getIp(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            InetAddress ip = ((InetSocketAddress) addr).getAddress();
            if (ip != null)
                return ip.getHostAddress();
        }

        return "";
    }

    /**
     * Returns 0 for any address that is not an InetSocketAddress.
     */
    private int getPort(SocketAddress addr) {
        return addr instanceof InetSocketAddress ? ((InetSocketAddress) addr).getPort() : 0;
    }

    private String getHardwareAddress(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            InetAddress ip = ((InetSocketAddress) addr).getAddress();
            if (ip != null)
                return platformHelper.getMacForIp(ip);
        }

        return "";
    }
}
