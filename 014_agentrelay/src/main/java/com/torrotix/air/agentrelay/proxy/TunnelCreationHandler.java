/*
 * Handles the first HTTP request on an inbound proxy connection: only one well-formed CONNECT
 * request is accepted, its authority is parsed into a target address, and an outbound connection
 * is opened through the connection factory. Each failure along the way is logged and, except for
 * decode errors and closed channels, answered with a response from the factory before the inbound
 * channel closes. When the outbound connect succeeds, the handler sends the tunnel-established
 * response, empties both pipelines and installs a write timeout and a copy handler on each side.
 * Per-connection state lives in fields: the context saved on handler add is read later by the
 * connect callback, which runs on the same event loop.
 */
package com.torrotix.air.agentrelay.proxy;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agentrelay.proxy.response.ProxyResponseFactory;
import com.torrotix.commons.util.StringUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.timeout.WriteTimeoutException;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

class TunnelCreationHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private static final Logger log = Logger.getLogger(TunnelCreationHandler.class);

    private final ProxyResponseFactory proxyResponseFactory;
    private final ConnectionFactory connectionFactory;
    /**
     * Saved in handlerAdded because outConnectComplete runs as a future listener and receives no
     * context of its own.
     */
    private ChannelHandlerContext ctx;
    /**
     * Non-null only while the outbound connect is pending; cleared when it completes or by
     * closeOutChannel, so closing the inbound side can abort a connect in progress.
     */
    private ChannelFuture outConnectFuture;
    /**
     * Set by the first request; any later request on the same channel is treated as pipelining and
     * closes the connection.
     */
    private boolean firstRequestHandled;
    private InetSocketAddress target;
    /**
     * Log description of the connection; stays null until the channel is active, and gains the
     * target once it has been parsed.
     */
    private PreConnectionInfo preConnectionInfo;
    /**
     * Taken just before the connect starts, so the logged delay covers only the outbound connect.
     */
    private long connectionStart;

    TunnelCreationHandler(ProxyResponseFactory proxyResponseFactory, ConnectionFactory connectionFactory) {
        this.proxyResponseFactory = requireNonNull(proxyResponseFactory);
        this.connectionFactory = requireNonNull(connectionFactory);
    }

    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        // The channel may not be active yet when the handler is added; channelActive and
        // channelRead0 call this again, and the null check makes repeat calls no-ops.
        initPreConnectionInfo(ctx.channel());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        initPreConnectionInfo(ctx.channel());
        super.channelActive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) throws Exception {
        Channel ch = ctx.channel();

        initPreConnectionInfo(ch);

        // Only one request is ever processed, because after a successful CONNECT the pipeline no
        // longer parses HTTP at all.
        if (firstRequestHandled) {
            log.error("Received pipelined request: " + preConnectionInfo);
            ch.close();
            return;
        }

        firstRequestHandled = true;

        DecoderResult decoderResult = msg.decoderResult();

        // A request that failed to decode gets no response; the channel is just closed.
        if (decoderResult.isFailure()) {
            Throwable cause = decoderResult.cause();

            log.error(
                String.format(
                    "Unparseable request: %s cause=%s message={%s}",
                    preConnectionInfo, cause.getClass().getSimpleName(), cause.getMessage()));
            log.debug("Stack Trace", cause);
            ch.close();
            return;
        }

        // Anything other than CONNECT is answered with 501 Not Implemented and the channel closes
        // once that write completes.
        if (!msg.method().equals(HttpMethod.CONNECT)) {
            log.error(
                String.format(
                    "Unsupported proxy mode: %s method={%s} target={%s}",
                    preConnectionInfo,
                    StringUtil.escapeJava(msg.method().toString()),
                    StringUtil.escapeJava(msg.uri())));
            writeAndClose(ctx, proxyResponseFactory.createUnsupportedModeResponse());
            return;
        }

        // For CONNECT the request target is an authority such as host:port rather than a path.
        String authority = msg.uri();

        try {
            target = parse(authority);
        }
        catch (URISyntaxException e) {
            log.error(
                String.format(
                    "Bad proxy target: %s message={%s} target={%s}",
                    preConnectionInfo, StringUtil.escapeJava(e.getMessage()), StringUtil.escapeJava(authority)));
            log.debug("Stack Trace", e);
            writeAndClose(ctx, proxyResponseFactory.createBadTargetResponse(authority, e));
            return;
        }

        // Reassigned so that every later log line for this connection includes the target.
        preConnectionInfo = preConnectionInfo.withTarget(target);

        connectionStart = System.nanoTime();
        // The connect runs on the inbound channel's event loop, so the listener fires on the same
        // thread that owns these fields; outConnectComplete checks this.
        outConnectFuture = connectionFactory.create(ch.eventLoop(), target);
        outConnectFuture.addListener((ChannelFutureListener)future -> outConnectComplete(future));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Closes the outbound channel only if its connect is still pending; once the tunnel is up
        // the field is already null and this does nothing.
        closeOutChannel();
        super.channelInactive(ctx);
    }

    /**
     * Logs the failure at a level chosen by its type, then closes the inbound channel if it is
     * still open.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Channel ch = ctx.channel();

        if (cause instanceof WriteTimeoutException) {
            // The reported timeout is computed from the same 60,000 ms used by the
            // WriteTimeoutHandler below: 60,000 ms is 60,000,000,000 ns, printed as 60.000000000.
            log.info(
                String.format(
                    "Write timeout; closing connection: %s timeout=%.9f",
                    preConnectionInfo, TimeUnit.MILLISECONDS.toNanos(60_000) / 1e9));
        }
        else if (cause instanceof FirstRequestTimeoutHandler.FirstRequestTimeoutException) {
            long timeout = ((FirstRequestTimeoutHandler.FirstRequestTimeoutException)cause).getTimeoutNanos();

            log.info(
                String.format(
                    "Request timeout; closing connection: %s timeout=%.9f",
                    preConnectionInfo, timeout / 1e9));
        }
        else if (cause instanceof ClosedChannelException) {
            // A closed channel is an expected end of a connection, so it is logged only at debug
            // level.
            if (log.isDebugEnabled()) {
                log.debug("Channel closed: " + preConnectionInfo, cause);
            }
        }
        else {
            log.error(
                String.format(
                    "Unexpected exception: %s cause=%s message={%s}",
                    preConnectionInfo,
                    cause.getClass().getSimpleName(), cause.getMessage()),
                cause);
        }

        if (ch.isActive()) {
            ch.close();
        }
    }

    /**
     * Reads the field into a local and nulls it first, so a second call finds nothing to close.
     */
    void closeOutChannel() {
        ChannelFuture f = outConnectFuture;
        if (f != null) {
            outConnectFuture = null;
            Channel ch = f.channel();
            if (ch.isActive()) {
                ch.close();
            }
        }
    }

    /**
     * Runs when the outbound connect finishes; on failure it answers the client with a matching
     * error response, and on success it turns both channels into a raw byte tunnel.
     */
    void outConnectComplete(ChannelFuture future) {
        checkInEventLoop();

        // Cleared first so closeOutChannel no longer treats the connect as pending.
        outConnectFuture = null;
        long connectionEnd = System.nanoTime();

        if (!future.isSuccess()) {
            Throwable cause = future.cause();

            // The outbound channel was closed during the connect, usually because the client went
            // away, so no response is written.
            if (cause instanceof ClosedChannelException) {
                log.debug("Channel closed: " + preConnectionInfo, cause);
            }
            else if (cause instanceof ConnectTimeoutException) {
                // A connect timeout is answered with 504 Gateway Timeout; the response body names
                // the target and the inbound channel id.
                log.error(
                    String.format(
                        "Outbound connection timeout: %s timeout=%.9f",
                        preConnectionInfo, TimeUnit.MILLISECONDS.toNanos(60_000) / 1e9));
                log.debug("Stack Trace", cause);

                String message =
                    String.format(
                        "Timeout connecting to %s:%d. ch=%s",
                        target.getHostString(), target.getPort(), preConnectionInfo.getId());
                writeAndClose(ctx, proxyResponseFactory.createConnectTimeoutResponse(message, cause));
            }
            else {
                // Any other connect failure is answered with 502 Bad Gateway and points the client
                // to the relay log.
                log.error(
                    String.format(
                        "Cannot connect to target: %s cause=%s message={%s}",
                        preConnectionInfo, cause.getClass().getSimpleName(), cause.getMessage()));
                log.debug("Stack Trace", cause);

                String message =
                    String.format(
                        "Cannot connect to %s:%d. See relay log for more information. ch=%s.",
                        target.getHostString(), target.getPort(), preConnectionInfo.getId());
                writeAndClose(ctx, proxyResponseFactory.createConnectFailureResponse(message, cause));
            }
            return;
        }

        Channel inCh = ctx.channel();
        Channel outCh = future.channel();

        // The client disconnected while the connect was pending, so the fresh outbound channel is
        // closed instead of being tunnelled.
        if (!inCh.isActive()) {
            outCh.close();
            return;
        }

        ConnectionInfo connectionInfo =
            new ConnectionInfo(
                target,
                inCh.id(),
                outCh.id(),
                inCh.localAddress(),
                inCh.remoteAddress(),
                outCh.localAddress(),
                outCh.remoteAddress());

        // Delay is in seconds, e.g. an end minus start of 1,500,000 ns is printed as 0.001500000.
        log.info(String.format("Proxy connection established: %s delay=%.9f", connectionInfo, (connectionEnd - connectionStart) / 1e9));

        // A failed write is fired into the pipeline as an exception rather than dropped silently.
        ctx.writeAndFlush(proxyResponseFactory.createTunnelActiveResponse())
            .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);

        ChannelPipeline inPipe = ctx.pipeline();
        ChannelPipeline outPipe = outCh.pipeline();

        // Reading is turned off before the pipelines are emptied, so no bytes arrive while neither
        // channel has a handler to take them.
        inCh.config().setAutoRead(false);
        outCh.config().setAutoRead(false);

        // This runs on the event loop, so the response written above has already passed through
        // the HTTP encoders; removing them now leaves every later byte unparsed.
        clearPipeline(inPipe);
        clearPipeline(outPipe);

        // Each side copies what it reads to the other channel, and its writes fail after 60
        // seconds without progress.
        inPipe.addFirst(
            new WriteTimeoutHandler(60_000, TimeUnit.MILLISECONDS),
            new CopyHandler(connectionInfo, "in->out", outCh));
        outPipe.addFirst(
            new WriteTimeoutHandler(60_000, TimeUnit.MILLISECONDS),
            new CopyHandler(connectionInfo, "out->in", inCh));
    }

    /**
     * The channel is closed once the write completes, whether or not the write succeeded.
     */
    private void writeAndClose(ChannelHandlerContext ctx, Object msg) {
        ctx.writeAndFlush(msg).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Throws URISyntaxException for an authority that cannot be parsed; channelRead0 turns that
     * into a bad-target response.
     */
    private InetSocketAddress parse(String uri) throws URISyntaxException {
        return new AuthorityParser(uri).parse();
    }

    /**
     * Guards the unsynchronised field access in outConnectComplete by failing fast off the event
     * loop.
     */
    private void checkInEventLoop() {
        if (!ctx.channel().eventLoop().inEventLoop()) {
            throw new RuntimeException("not on event loop");
        }
    }

    /**
     * The pipeline iterator walks a snapshot of its handlers, so removing each one while iterating
     * is allowed; this also removes this handler itself.
     */
    private void clearPipeline(ChannelPipeline p) {
        p.forEach(e -> p.remove(e.getValue()));
    }

    /**
     * Only an active channel has usable addresses, so nothing is recorded before that point.
     */
    private void initPreConnectionInfo(Channel ch) {
        if (ch.isActive() && preConnectionInfo == null) {
            preConnectionInfo = new PreConnectionInfo(ch.id(), ch.localAddress(), ch.remoteAddress(), null); // We initialize the target later
        }
    }
}
