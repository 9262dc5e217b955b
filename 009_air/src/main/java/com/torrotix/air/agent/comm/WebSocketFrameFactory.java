/*
 * Assembles the agent initialization message for a connection. Identity, environment data and
 * helper objects are fixed in the constructor. createAgentInitMessage combines them with data from
 * the given channel: its local and remote addresses, its ID, and the relay ID that
 * WebSocketClientHandler stores as a channel attribute when a proxy reports one. Java installation
 * details and a hardware address looked up from the local IP are gathered at call time. Each call
 * builds a new message, logs it and returns it.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.javahome.JavaHomeConfigInfo;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.api.AgentProperties;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.OS;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Prepares Websocket frames with appropriate messages.
 */
public class WebSocketFrameFactory {
    private static final Logger log = Logger.getLogger(WebSocketFrameFactory.class);

    private final AgentId agentId;
    private final String name;
    private final String version;
    private final File agentHome;
    private final File workDir;
    private final AgentProperties properties;
    /**
     * Copied unchanged into every init message, as is invocationId.
     */
    private final long invocationTime;
    private final UUID invocationId;
    private final AgentFeatures features;
    private final PlatformHelper platformHelper;
    private final JavaHomeHelper javaHomeHelper;
    private final OS os;
    private final CPU cpu;

    public WebSocketFrameFactory(AgentId agentId,
                                    String name,
                                    String version,
                                    AgentProperties properties,
                                    UUID invocationId, 
                                    long invocationTime,
                                    File agentHome, 
                                    File workDir,
                                    AgentFeatures features,
                                    PlatformHelper platformHelper,
                                    JavaHomeHelper javaHomeHelper,
                                    OS os,
                                    CPU cpu) {
        // As in the handler, each getClass call throws NullPointerException when the just-stored
        // argument is null; invocationTime is a primitive and has no check.
        this.agentId = agentId;
        this.agentId.getClass();
        this.name = name;
        this.name.getClass();
        this.version = version;
        this.version.getClass();
        this.properties = properties;
        this.properties.getClass();
        this.invocationId = invocationId;
        this.invocationId.getClass();
        this.invocationTime = invocationTime;
        this.agentHome = agentHome;
        this.agentHome.getClass();
        this.workDir = workDir;
        this.workDir.getClass();
        this.features = features;
        this.features.getClass();
        this.platformHelper = platformHelper;
        this.platformHelper.getClass();
        this.javaHomeHelper = javaHomeHelper;
        this.javaHomeHelper.getClass();
        this.os = os;
        this.os.getClass();
        this.cpu = cpu;
        this.cpu.getClass();
    }

    public AgentInitMessage createAgentInitMessage(Channel ch) {
        SocketAddress localAddress = ch.localAddress();
        SocketAddress remoteAddress = ch.remoteAddress();
        // Null unless a proxy connection event supplied a valid relay ID before this call, so the
        // message carries relay info only when built after that event.
        RelayId relayId = ch.attr(UCDAttrKeys.ProxyRelayId).get();

        AgentInitMessage msg = new AgentInitMessage();
        msg.setId(agentId);
        msg.setName(name);
        msg.setVersion(version);
        msg.setPropertyCookie(properties.getPropertyCookie());
        msg.setInvocationId(invocationId);
        msg.setInvocationTime(invocationTime);
        msg.setHardwareFingerprint(platformHelper.getNetworkHardwareFingerprint());
        // The local endpoint gives the agent's own address and port, and the remote endpoint the
        // peer's; non-IP addresses yield an empty string and port 0.
        msg.setIp(getIp(localAddress));
        msg.setPort(getPort(localAddress));
        msg.setRemoteIp(getIp(remoteAddress));
        msg.setRemotePort(getPort(remoteAddress));
        msg.setHostName(platformHelper.getSystemHostName());
        // Looked up from the local IP of this connection, so it matches the interface address
        // reported above.
        msg.setHardwareAddress(getHardwareAddress(localAddress));
        msg.setAgentHome(agentHome.getAbsolutePath());
        msg.setWorkDir(workDir.getAbsolutePath());
        msg.setPid(platformHelper.getPid());
        msg.setChannelId(ch.id().toString());
        msg.setFeatures(features);

        // Relay info is left unset for direct connections.
        if (relayId != null) {
            AgentRelayInfo info = new AgentRelayInfo();
            info.setRelayId(relayId);
            msg.setRelayInfo(info);
        }

        JavaHomeConfigInfo javaConfigInfo = javaHomeHelper.getJavaHomeConfigInfo();
        msg.setActiveJavaInfo(javaConfigInfo.getActive());
        // The configured Java entry is optional and copied only when present, while the active
        // entry is always set.
        javaConfigInfo.getConfigured().ifPresent(msg::setConfiguredJavaInfo);
        msg.setOs(os.name());
        msg.setCpu(cpu.name());

        try {
            // If reading the Java home list throws IOException, the list and its limit both stay
            // unset and the message is still returned; the limit is set only after the list
            // succeeds.
            msg.setJavaHomeInfoList(javaHomeHelper.getJavaHomeList().toJavaHomeInfoList());
            msg.setJavaHomeInfoListLimit(16);
        }
        catch (IOException e) {
            log.error("Cannot set javahome list on init message", e);
        }

        // Logs a subset of the fields; the name, remote address, host name, work directory and
        // channel ID are left out.
        log.info(String.format(
                "Sending agent info: id=%s ver=%s invid=%s invt=%d hwfp=%s "+
                "ip=%s port=%d hwaddr=%s dir=[%s] pid=%d features=%s relay=%s "+
                "activejava=%s configjava=%s os=%s cpu=%s javas=%s javaslimit=%d",
                msg.getId(),
                msg.getVersion(),
                msg.getInvocationId(),
                msg.getInvocationTime(),
                msg.getHardwareFingerprint(),
                msg.getIp(),
                msg.getPort(),
                msg.getHardwareAddress(),
                msg.getAgentHome(),
                msg.getPid(),
                msg.getFeatures(),
                msg.getRelayInfo(),
                msg.getActiveJavaInfo(),
                msg.getConfiguredJavaInfo(),
                msg.getOs(),
                msg.getCpu(),
                msg.getJavaHomeInfoList(),
                msg.getJavaHomeInfoListLimit()));
        return msg;
    }

    private String getIp(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            InetAddress ip = ((InetSocketAddress) addr).getAddress();
            if (ip != null) {
                return ip.getHostAddress();
            }
        }
        return "";
    }

    /**
     * Gives the port of any InetSocketAddress, resolved or not, and 0 for other address types.
     */
    private int getPort(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            return ((InetSocketAddress) addr).getPort();
        }
        return 0;
    }

    /**
     * Finds the IP by the same rules as getIp, then asks platformHelper for the MAC of that
     * address; returns an empty string when there is no IP to look up.
     */
    private String getHardwareAddress(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            InetAddress ip = ((InetSocketAddress) addr).getAddress();
            if (ip != null) {
                return platformHelper.getMacForIp(ip);
            }
        }
        return "";
    }
}
