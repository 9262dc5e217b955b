/*
 * Extends netty's ProxyHandler, which sends newInitialMessage once connected and feeds each
 * decoded reply to handleResponse until it returns true. It then strips the codec through
 * removeEncoder and removeDecoder. Here the request is a bodyless CONNECT for the destination host
 * and port, with no authentication. The reply's status and headers are kept across its separate
 * parts until its last content arrives.
 */
package com.torrotix.air.agent.comm.proxy;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.proxy.ProxyConnectException;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.util.NetUtil;

import java.net.InetSocketAddress;

/**
 * Opens the connection through an HTTP proxy with CONNECT (as netty's HttpProxyHandler does) and
 * hands the proxy's response headers on in a {@link UCDProxyConnectionEvent}.
 */
public class UCDHttpProxyHandler extends ProxyHandler {
    /**
     * One codec instance serves both directions; it is added once, then split apart by the two
     * remove methods, encoder first.
     */
    private final HttpClientCodec codec = new HttpClientCodec();
    /**
     * Set from the response head and read when its LastHttpContent arrives; a full response
     * carries both in one object and passes both checks at once.
     */
    private HttpResponseStatus status;
    private HttpHeaders headers;

    public UCDHttpProxyHandler(InetSocketAddress proxyAddress) {
        super(proxyAddress);
    }

    @Override
    public String protocol() {
        return "http";
    }

    @Override
    public String authScheme() {
        return "none";
    }

    @Override
    protected void addCodec(ChannelHandlerContext ctx) throws Exception {
        // Placed just before this handler under a generated name, so the outbound CONNECT passes
        // through its encoder and inbound bytes are decoded before reaching handleResponse.
        ctx.pipeline().addBefore(ctx.name(), null, codec);
    }

    @Override
    protected void removeEncoder(ChannelHandlerContext ctx) throws Exception {
        codec.removeOutboundHandler();
    }

    /**
     * Called last: the codec leaves the pipeline, so that the WebSocket handshake finds only the
     * codec of the connection through the tunnel.
     */
    @Override
    protected void removeDecoder(ChannelHandlerContext ctx) throws Exception {
        codec.removeInboundHandler();
        ctx.pipeline().remove(codec);
    }

    @Override
    protected Object newInitialMessage(ChannelHandlerContext ctx) throws Exception {
        InetSocketAddress dest = destinationAddress();
        // NetUtil brackets IPv6 literals, e.g. host ::1 and port 443 give [::1]:443, while
        // example.org and 443 give example.org:443; getHostString keeps an unresolved name without
        // a lookup.
        String hostPort = NetUtil.toSocketAddressString(dest.getHostString(), dest.getPort());
        // The host:port is the request URI, the body is empty, and the final false turns header
        // validation off.
        FullHttpRequest req = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, hostPort,
                Unpooled.EMPTY_BUFFER, false);
        req.headers().set(HttpHeaderNames.HOST, hostPort);
        return req;
    }

    @Override
    protected boolean handleResponse(ChannelHandlerContext ctx, Object response) throws Exception {
        if (response instanceof HttpResponse) {
            status = ((HttpResponse) response).status();
            headers = ((HttpResponse) response).headers();
        }
        // Heads and partial contents return false so netty keeps reading; only the last content
        // decides the outcome.
        if (!(response instanceof LastHttpContent)) {
            return false;
        }
        // Any status but 200, including a reply that never had a head, fails the connect; e.g. a
        // 407 from a proxy that wants credentials ends here.
        if (status == null || status.code() != 200) {
            throw new ProxyConnectException(exceptionMessage("status: " + status));
        }
        // Fired before returning true, so handlers further down see the proxy's headers before
        // netty marks the tunnel connected.
        ctx.fireUserEventTriggered(new UCDProxyConnectionEvent(headers));
        return true;
    }
}
