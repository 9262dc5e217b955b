package com.torrotix.air.devilfish.agentcomm;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

/**
 * Channel attribute holding the id of the endpoint at the other end of the channel.
 */
public final class EndpointIdAttrs {
    public static final AttributeKey<EndpointId> RemoteId = AttributeKey.valueOf("EndpointIdAttrs.RemoteId");

    /** Null until the peer has identified itself. */
    public static EndpointId getRemoteId(AttributeMap chOrCtx) {
        return chOrCtx.attr(RemoteId).get();
    }

    public static void setRemoteId(AttributeMap chOrCtx, EndpointId id) {
        chOrCtx.attr(RemoteId).set(id);
    }

    private EndpointIdAttrs() {
    }
}
