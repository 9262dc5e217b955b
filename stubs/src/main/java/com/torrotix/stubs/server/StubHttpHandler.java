// Stand-in for the server (part of StubServer): one group of HTTP paths the stand-in answers.
package com.torrotix.stubs.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

/**
 * A group of HTTP paths of the stand-in server, added with StubServer.addHandler. Handlers are
 * asked in the order they were added; the first answer that is not null is sent.
 */
public interface StubHttpHandler {

    /**
     * @return the response, or null when the request is not one of this handler's paths
     */
    FullHttpResponse handle(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception;
}
