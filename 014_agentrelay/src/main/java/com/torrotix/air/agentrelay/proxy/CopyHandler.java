/*
 * Pumps data in one direction, from the channel this handler sits on to a destination channel.
 * Reading is pulled by hand: one read is requested when the handler is added, and another only
 * after each write to the destination succeeds, so a destination that stops accepting writes also
 * stops the reading. When the source goes inactive, the destination is closed once its pending
 * writes flush. Any exception is logged at a level chosen by its cause, and then both channels are
 * closed. A running byte total feeds the logs.
 */
package com.torrotix.air.agentrelay.proxy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.WriteTimeoutException;

import java.nio.channels.ClosedChannelException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CopyHandler extends ChannelInboundHandlerAdapter {
    private final static Logger log = Logger.getLogger(CopyHandler.class);
    /**
     * Matches texts such as "Connection reset by peer" or "Broken pipe" in any case; matches()
     * needs the whole text and . excludes line breaks, so a message spanning several lines does
     * not match.
     */
    private final static Pattern REMOTE_CLOSE_MESSAGE =
            Pattern.compile("^.*(?:connection.*(?:reset|closed|abort|broken)|broken.*pipe).*$",
                    Pattern.CASE_INSENSITIVE);

    private final ConnectionInfo connectionInfo;
    private final String name;
    private final Channel dest;
    /**
     * Bytes read so far from ByteBuf messages, added before the write is attempted, so it can
     * exceed what actually reached the destination.
     */
    private long counter;

    public CopyHandler(ConnectionInfo connectionInfo,
            String name,
            Channel dest) {
        this.connectionInfo = Objects.requireNonNull(connectionInfo);
        this.name = Objects.requireNonNull(name);
        this.dest = Objects.requireNonNull(dest);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // Start fetching
        ctx.read();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
            throws Exception {
        // Stays -1 for a message that is not a ByteBuf; such a message is still forwarded but adds
        // nothing to counter.
        int count = -1;
        if (msg instanceof ByteBuf) {
            count = ((ByteBuf)msg).readableBytes();
            counter += count;
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("%s read/write: %s bytes=%,d total=%,d",
                    name,
                    connectionInfo,
                    count,
                    counter));
        }

        // The next read is requested only once this write succeeds, which ties the source's
        // reading pace to the destination's.
        dest.writeAndFlush(msg).addListener(writeFuture -> {
            ChannelFuture future = (ChannelFuture)writeFuture;
            Throwable cause = future.cause();
            if (future.isSuccess()) {
                // Success, then get the next message
                ctx.read();
            }
            else if (cause instanceof ClosedChannelException) {
                // Remote end closed, this is expected, so log a quick debug
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "%s destination closed: %s",
                            name,
                            connectionInfo),
                            cause);
                }
            }
            else {
                // On any other failure the future's channel, which is the destination, is closed;
                // in this branch and the closed-channel branch no further read is requested from
                // the source.
                log.error(String.format(
                        "%s write failed: %s cause=%s message={%s}",
                        name,
                        connectionInfo,
                        cause.getClass().getSimpleName(),
                        cause.getMessage()));
                log.debug("Stack Trace", cause);

                // Close the connection if this fails
                future.channel().close();
            }
        });
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (dest.isActive()) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "%s inactive; closing destination: %s total=%,d",
                        name,
                        connectionInfo,
                        counter));
            }
            // Closing in the listener of an empty write lets writes already queued on the
            // destination flush before it closes.
            dest.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(
                    ChannelFutureListener.CLOSE);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "%s inactive;"
                        + " destination already closed: %s total=%,d",
                        name,
                        connectionInfo,
                        counter));
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        String message = cause.getMessage();

        // These branches only choose how loudly to log; the message pattern is tested before the
        // ClosedChannelException type, so a closed-channel exception whose message matches is
        // logged by the pattern branch.
        if (cause instanceof WriteTimeoutException) {
            // The 1d factor forces floating-point division: WRITE_TIMEOUT of 60,000 ms becomes
            // 60,000,000,000 ns and then 60.0 seconds, printed as 60.000000000.
            double seconds = 1d * TimeUnit.MILLISECONDS.toNanos(ProxyTimeouts.WRITE_TIMEOUT) / 1_000_000_000;
            log.info(String.format(
                    "%s write timeout; closing connection: %s timeout=%.9f",
                    name,
                    connectionInfo,
                    seconds));
        }
        else if ((message != null) &&
                REMOTE_CLOSE_MESSAGE.matcher(message).matches()) {
            // Report on this under debug only
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "%s failed with remote close: %s cause=%s message={%s}",
                        name,
                        connectionInfo,
                        cause.getClass().getSimpleName(),
                        message),
                        cause);
            }
        }
        else if (cause instanceof ClosedChannelException) {
            // Report on this under debug only
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "%s channel closed: %s cause=%s message={%s}",
                        name,
                        connectionInfo,
                        cause.getClass().getSimpleName(),
                        message),
                        cause);
            }
        }
        else {
            log.error(String.format("%s failed: %s cause=%s message={%s}",
                    name,
                    connectionInfo,
                    cause.getClass().getSimpleName(),
                    message),
                    cause);
        }

        // Whatever the cause, each leg still active is closed, so neither channel outlives an
        // error on this one.
        Channel ch = ctx.channel();
        if (ch.isActive()) {
            ch.close();
        }

        if (dest.isActive()) {
            dest.close();
        }
    }

    Channel getDest() {
        return dest;
    }
}
