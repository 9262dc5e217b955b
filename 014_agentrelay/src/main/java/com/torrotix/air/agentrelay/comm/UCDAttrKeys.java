/*
 * Holds the Netty attribute keys this package stores per channel, with static accessors that work
 * on a Channel or a ChannelHandlerContext alike, since both are AttributeMaps. The class cannot be
 * instantiated.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.net.URI;

/**
 * Attribute keys and accessors usable with either a Channel or a ChannelHandlerContext.
 */
public final class UCDAttrKeys {
    /**
     * valueOf returns the existing key when the name is already registered, whereas newInstance
     * below throws if the name is taken. The three names created with newInstance must therefore
     * be unique across the whole application.
     */
    public static final AttributeKey<URI> ServerUri = AttributeKey.valueOf("ServerUri");
    public static final AttributeKey<ServerId> ServerId = AttributeKey.newInstance("ServerId");
    public static final AttributeKey<ServerConnectionPath> ServerConnectionPath = AttributeKey.newInstance("ServerConnectionPath");
    public static final AttributeKey<Boolean> FirstMessageReceived = AttributeKey.newInstance("FirstMessageReceived");

    public static ServerConnectionPath getServerConnectionPath(AttributeMap chOrCtx) {
        return chOrCtx.attr(ServerConnectionPath).get();
    }

    public static ServerId getServerId(AttributeMap chOrCtx) {
        return chOrCtx.attr(ServerId).get();
    }

    public static void setServerId(AttributeMap chOrCtx, ServerId serverId) {
        chOrCtx.attr(ServerId).set(serverId);
    }

    /**
     * An unset attribute reads as null and is reported as false, so the flag becomes true only
     * after it is set explicitly.
     */
    public static boolean isFirstMessageReceived(AttributeMap chOrCtx) {
        Boolean val = chOrCtx.attr(FirstMessageReceived).get();
        return val != null && val;
    }

    public static void setFirstMessageReceived(AttributeMap chOrCtx, boolean firstMessageReceived) {
        chOrCtx.attr(FirstMessageReceived).set(firstMessageReceived);
    }



    private UCDAttrKeys() { /* nothing */ }
}
