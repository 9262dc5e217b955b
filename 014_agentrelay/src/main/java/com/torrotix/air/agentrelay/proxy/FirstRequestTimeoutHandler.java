/*
 * Closes a connection whose client has not delivered a complete HTTP request within
 * FIRST_REQUEST_TIMEOUT, 60,000 ms, of the channel being active. A timer is scheduled on the
 * channel's event loop in one of two cases: when the handler is added to an already active
 * channel, or when the channel becomes active. Three events cancel the timer: the first
 * FullHttpRequest read, removal of the handler, and the channel going inactive. If the timer
 * fires, an exception carrying the elapsed nanoseconds goes down the pipeline and the channel is
 * closed.
 */
package com.torrotix.air.agentrelay.proxy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.concurrent.ScheduledFuture;

import java.util.concurrent.TimeUnit;

class FirstRequestTimeoutHandler
        extends SimpleChannelInboundHandler<FullHttpRequest> {
    private ChannelHandlerContext ctx;
    private ScheduledFuture<?> timeout;
    private long timeoutStart;
    private long timeoutExpired;

    /**
     * Carries the elapsed time in nanoseconds; suppression is disabled and fillInStackTrace
     * returns this without capturing a stack, so creating one costs little.
     */
    static class FirstRequestTimeoutException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final long timeout;

        public FirstRequestTimeoutException(long timeout) {
            super(null, null, false, true);
            this.timeout = timeout;
        }

        public long getTimeoutNanos() {
            return timeout;
        }

        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    }

    FirstRequestTimeoutHandler() {
        // Do NOT auto release messages because we forward them.
        super(false);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx,
            FullHttpRequest msg) throws Exception {
        // Each request passes through here, but only the first finds a pending timer; later ones
        // find timeout null, so cancelling does nothing and the request is simply forwarded.
        cancelTimeout();
        ctx.fireChannelRead(msg);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;

        // The channel may already be active. In that case, start applying
        // the timeout.
        if (ctx.channel().isActive()) {
            startTimeout();
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        cancelTimeout();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Start the timeout on becoming active, if it hasn't already been set
        if (timeout == null) {
            startTimeout();
        }
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        cancelTimeout();
        super.channelInactive(ctx);
    }

    void startTimeout() {
        // Ensure any previous timeout is cancelled
        cancelTimeout();

        timeoutStart = System.nanoTime();
        timeout = ctx.channel().eventLoop().schedule(this::timeout,
                ProxyTimeouts.FIRST_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    void cancelTimeout() {
        if (timeout != null) {
            timeout.cancel(false);
            timeout = null;
        }
    }

    void timeout() {
        // Clearing the field first keeps a later cancelTimeout from cancelling a timer that has
        // already run; the exception is fired from this handler's context, so only handlers after
        // it see it.
        this.timeout = null;
        this.timeoutExpired = System.nanoTime();

        // Fire an exception to report the timeout, and then close
        // the channel.
        ctx.fireExceptionCaught(new FirstRequestTimeoutException(
                timeoutExpired - timeoutStart));
        ctx.close();
    }
}
