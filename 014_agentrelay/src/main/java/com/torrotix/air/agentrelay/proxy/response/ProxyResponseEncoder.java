/*
 * Encodes each outbound ProxyResponse into a full HTTP response, so handlers can write response
 * objects directly.
 */
package com.torrotix.air.agentrelay.proxy.response;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

public class ProxyResponseEncoder extends MessageToMessageEncoder<ProxyResponse> {
    @Override
    protected void encode(ChannelHandlerContext ctx, ProxyResponse msg, List<Object> out) throws Exception {
        out.add(msg.toFullHttpResponse(ctx.alloc()));
    }
}
