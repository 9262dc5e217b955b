/*
 * Base of each response the relay sends to a proxy client: subclasses choose the status and an
 * optional message, and toFullHttpResponse turns these into an HTTP/1.0 response with a plain-text
 * body and relay identification headers.
 */
package com.torrotix.air.agentrelay.proxy.response;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.RelayId;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public abstract class ProxyResponse {
    private final RelayId relayId;

    protected ProxyResponse(RelayId relayId) {
        this.relayId = requireNonNull(relayId);
    }

    protected abstract HttpResponseStatus getStatus();

    protected String getMessage() {
        return null;
    }

    protected void configureHeaders(HttpHeaders headers) {
        headers.set("Proxy-agent", "Agent Relay (HTTP Proxy 2)");
        headers.set("X-UCD-Relay-ID", relayId.toString());
    }

    /**
     * Builds the response from a freshly allocated buffer; the encoder supplies the channel's
     * allocator.
     */
    FullHttpResponse toFullHttpResponse(ByteBufAllocator alloc) {
        String msg = getMessage();
        ByteBuf content;

        // No message means a shared empty buffer and no Content-Type header.
        if (msg == null) {
            content = Unpooled.EMPTY_BUFFER;
        }
        else {
            content = alloc.buffer();

            ByteBufUtil.writeUtf8(content, msg);
            // The message always ends with CRLF, so "Bad proxy target: x" takes 19 + 2 = 21 bytes.
            ByteBufUtil.writeUtf8(content, "\r\n");
        }

        DefaultFullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_0, getStatus(), content);
        HttpHeaders headers = res.headers();

        // Content-Length is always set from the buffer, 0 when there is no message.
        headers.set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());

        if (msg != null) {
            headers.set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8");
        }

        // Runs last so subclasses can change or remove the headers set above.
        configureHeaders(headers);

        return res;
    }
}
