package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.net.URI;

/**
 * Holds the Netty attribute keys the agent's channel handlers share, with typed accessors. The
 * first three keys use valueOf, which returns the existing key for a name. The rest use
 * newInstance, which throws IllegalArgumentException if a key with that name already exists, so
 * those names must stay unique in the process.
 */
public final class UCDAttrKeys {
    /**
     * The URI of the server the channel connects to.
     */
    public static final AttributeKey<URI> ServerUri =
            AttributeKey.valueOf("ServerUri");

    /**
     * The address of the proxy used by the agent's connection to the server (if any).
     */
    public static final AttributeKey<ProxyAddress> ProxyAddress =
            AttributeKey.valueOf("ProxyAddress");

    /**
     * The ID of the relay created by the proxy used by the agent's connection to the
     * server (if any).
     */
    public static final AttributeKey<RelayId> ProxyRelayId =
            AttributeKey.valueOf("ProxyRelayId");

    /**
     * The server ID.
     */
    public static final AttributeKey<ServerId> ServerId =
            AttributeKey.newInstance("ServerId");

    /**
     * The server connection path.
     */
    public static final AttributeKey<ServerConnectionPath> ServerConnectionPath =
            AttributeKey.newInstance("ServerConnectionPath");

    /**
     * Indicates whether the first message has been received on the channel.
     */
    public static final AttributeKey<Boolean> FirstMessageReceived =
            AttributeKey.newInstance("FirstMessageReceived");

    /**
     * Sends messages on the channel (set when the channel is made).
     */
    public static final AttributeKey<SendHelper> Sender =
            AttributeKey.valueOf("Sender");

    /**
     * Reads the messages that arrive on the channel (set when the channel is made).
     */
    public static final AttributeKey<RecvHelper> Recver =
            AttributeKey.valueOf("Recver");

    /**
     * @return the server connection path, or null if not in the attribute map
     */
    public static ServerConnectionPath getServerConnectionPath(AttributeMap chOrCtx) {
        return chOrCtx.attr(UCDAttrKeys.ServerConnectionPath).get();
    }

    /**
     * @return the server ID, or null if not in the attribute map
     */
    public static ServerId getServerId(AttributeMap chOrCtx) {
        return chOrCtx.attr(UCDAttrKeys.ServerId).get();
    }

    /**
     * Sets the server ID in the attribute map.
     * @param chOrCtx the channel or context to set the attribute on
     */
    public static void setServerId(AttributeMap chOrCtx, ServerId serverId) {
        chOrCtx.attr(UCDAttrKeys.ServerId).set(serverId);
    }

    /**
     * @return whether the first message has been received
     */
    public static boolean isFirstMessageReceived(AttributeMap chOrCtx) {
        Boolean val = chOrCtx.attr(UCDAttrKeys.FirstMessageReceived).get();
        // An attribute that was never set reads as null, so an unset flag counts as false instead
        // of failing on unboxing.
        return (val != null && val);
    }

    /**
     * Sets whether the first message has been received for the channel.
     * @param chOrCtx the channel or context to set the attribute on
     */
    public static void setFirstMessageReceived(AttributeMap chOrCtx,
            boolean firstMessageReceived) {
        // Storing false differs from never setting the flag, but isFirstMessageReceived reports
        // both as false.
        chOrCtx.attr(UCDAttrKeys.FirstMessageReceived).set(firstMessageReceived);
    }

    /**
     * Can't instantiate.
     */
    private UCDAttrKeys() {
        // Intentionally left blank.
    }
}
