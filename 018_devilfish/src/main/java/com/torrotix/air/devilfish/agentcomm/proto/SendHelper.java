/*
 * Serializes outbound protocol objects into WebSocket text frames, writes them on a Netty channel,
 * and logs each send, each drop and each write duration when the matching debug loggers are on.
 * Callers build a helper with forChannel or forContext and may call send from any thread. The work
 * is moved onto the channel's event loop, so send0, getDestination and the cached destination are
 * only touched there. Every message gets an id from a per-channel generator kept in a channel
 * attribute, so all helpers for the same channel draw from one counter. A frame is written only
 * while the channel is active; otherwise a frame the helper allocated itself is released.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.commons.util.IO;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelOutboundInvoker;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.nio.CharBuffer;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * This makes sending messages easier. It can handle both protocol and generic network messages.
 *
 */
public class SendHelper {

    private static final Logger send = ACLoggers.msg.send;
    private static final Logger noidleSend = ACLoggers.noidle.send;

    private static final Logger timeSend = ACLoggers.time.msg.send;
    private static final Logger noidleTime = ACLoggers.time.noidle.send;

    /**
     * Attribute key under which the shared MessageIdGenerator is stored on each channel.
     */
    private static final AttributeKey<MessageIdGenerator> SendHelperMessageIdGenerator =
            AttributeKey.valueOf("SendHelperMessageIdGenerator");

    private final ProtocolSerializer serializer;

    private final Channel channel;
    private final MessageIdGenerator idGenerator;
    /**
     * Either the channel itself or a handler context; writes go through this, which decides where
     * in the pipeline the frame enters.
     */
    private final ChannelOutboundInvoker invoker;

    /**
     * Destination of the messages, used in logging. Looked up from the channel on first use.
     */
    private EndpointId destination;

    public static SendHelper forChannel(final Channel channel, final ProtocolSerializer serializer) {
        // Writes enter at the tail of the pipeline and pass through every outbound handler.
        return new SendHelper(channel, channel, serializer);
    }

    public static SendHelper forContext(final ChannelHandlerContext context, final ProtocolSerializer serializer) {
        // Writes start from this context's position in the pipeline, so only the outbound handlers
        // between it and the head see the frame.
        return new SendHelper(context.channel(), context, serializer);
    }

    private SendHelper(final Channel channel, final ChannelOutboundInvoker invoker, final ProtocolSerializer serializer) {
        this.channel = Objects.requireNonNull(channel);
        this.invoker = Objects.requireNonNull(invoker);
        this.serializer = Objects.requireNonNull(serializer);

        // Use a channel attribute to ensure the id generator is shared between helpers with the same channel
        final Attribute<MessageIdGenerator> attr = channel.attr(SendHelperMessageIdGenerator);
        // Fast path: a generator already stored by an earlier helper for this channel is reused
        // without allocating.
        var gen = attr.get();
        if (gen == null) {
            gen = new MessageIdGenerator(channel.id());
            // setIfAbsent returns the value another thread stored first, if any. Adopting that
            // value means two helpers created at the same time still share one counter, and the
            // new generator is discarded.
            final var g = attr.setIfAbsent(gen);
            if (g != null) {
                gen = g;
            }
        }
        this.idGenerator = gen;
    }

    public void send(final Object msg) {
        // Sending directly when already on the event loop keeps messages in call order without
        // queuing an extra task.
        if (channel.eventLoop().inEventLoop()) {
            send0(msg);
        } else {
            // Always send from the channel's event loop
            channel.eventLoop().execute(new Runnable() {
                @Override
                public void run() {
                    send0(msg);
                }
            });
        }
    }

    private void send0(final Object msg) {
        // The id is taken before serialization, so messages implementing HasMessageId hold it
        // before the serializer sees them. An id is drawn even when the message is later dropped.
        final var messageId = newMessageId();

        // Set the message id if we want to log it
        if (msg instanceof HasMessageId) {
            ((HasMessageId) msg).setMessageId(messageId);
        }

        // A WebSocket frame for sending
        final TextWebSocketFrame frame;
        // The logger we'll be using
        final Logger sendLogger;
        final Logger timeLogger;

        String text = null;

        if (msg instanceof NoIdleMessage) {
            // Use the pre-generated frame for NoIdleMessages
            frame = ((NoIdleMessage) msg).toFrame();
            sendLogger = noidleSend;
            timeLogger = noidleTime;
        } else {
            // Serialize to network text format
            text = serializer.serialize(msg);
            // A WebSocket frame for sending
            frame = new TextWebSocketFrame(encodeString(text));
            sendLogger = send;
            timeLogger = timeSend;
        }

        // Frames are written only on an active channel. On an inactive channel the message is
        // logged as dropped and is neither queued nor retried.
        if (channel.isActive()) {
            if (sendLogger.isDebugEnabled()) {
                if (text == null) {
                    // Idle messages have no text yet; take it from the frame
                    text = frame.text();
                }

                sendLogger.debug(String.format("Send: ch=%s local=%s remote=%s dest=%s mid=%s",
                        channel.id(),
                        ACLoggers.formatSocketAddress(channel.localAddress()),
                        ACLoggers.formatSocketAddress(channel.remoteAddress()),
                        getDestination(), messageId));
            }

            SendTimeListener timingListener = null;
            if (timeLogger.isDebugEnabled()) {
                // The listener records its start time here, just before writeAndFlush, so the
                // logged duration covers writing and flushing until the future completes.
                timingListener = new SendTimeListener(timeLogger, getDestination(), messageId);
            }

            // writeAndFlush takes over the frame, so the frame is not released on this path.
            final var future = invoker.writeAndFlush(frame);

            if (timingListener != null) {
                future.addListener(timingListener);
            }

            // Listeners run in the order they were added. Timing is therefore logged before a
            // failure is fired into the pipeline as exceptionCaught and before the channel is
            // closed.
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            future.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        } else {
            if (sendLogger.isDebugEnabled()) {
                sendLogger.debug(String.format("Drop: channel inactive: ch=%s local=%s remote=%s dest=%s mid=%s",
                        channel.id(),
                        ACLoggers.formatSocketAddress(channel.localAddress()),
                        ACLoggers.formatSocketAddress(channel.remoteAddress()),
                        getDestination(), messageId));
            }
            // Only the frame allocated above for serialized text is released; a NoIdleMessage
            // frame comes from the message and is left as it is.
            if (!(msg instanceof NoIdleMessage)) {
                frame.release();
            }
        }
    }

    /**
     * Caches the remote EndpointId from the channel attributes on the first lookup that finds one.
     * While none is set, each call looks again and returns "<unknown>". No locking is used because
     * this runs only from send0 on the event loop.
     */
    private String getDestination() {
        EndpointId dst = destination;

        if (dst == null) {
            destination = dst = EndpointIdAttrs.getRemoteId(channel);
            if (dst == null) {
                return "<unknown>";
            }
        }

        return dst.toString();
    }

    private String newMessageId() {
        return idGenerator.newId();
    }

    /**
     * Convert an arbitrary {@link String} into a Netty buffer.
     */
    private ByteBuf encodeString(final String text) {
        // Unpooled.EMPTY_BUFFER is shared and needs no allocation, so empty text costs nothing to
        // write or release.
        if (text == null || text.isEmpty()) {
            return Unpooled.EMPTY_BUFFER;
        }
        // Encodes with the charset from IO.utf8() into a buffer from the channel's allocator, and
        // that buffer becomes the frame's content.
        return ByteBufUtil.encodeString(channel.alloc(), CharBuffer.wrap(text), IO.utf8());
    }

    /**
     * Future listener that logs how long a write took and whether it succeeded, using the time
     * logger chosen for the message kind.
     */
    private static final class SendTimeListener implements ChannelFutureListener {

        private final Logger timeLogger;
        private final Object destination;
        private final String messageId;
        private final long start;

        SendTimeListener(final Logger timeLogger, final Object destination, final String messageId) {
            this.timeLogger = Objects.requireNonNull(timeLogger);
            // Not null for senders here: getDestination returns either the endpoint text or
            // "<unknown>".
            this.destination = Objects.requireNonNull(destination);
            this.messageId = Objects.requireNonNull(messageId);
            this.start = System.nanoTime();
        }

        @Override
        public void operationComplete(final ChannelFuture future) {
            final var end = System.nanoTime();

            // The level is checked again because it may change between creating the listener and
            // the write completing.
            if (timeLogger.isDebugEnabled()) {
                // Converts nanoseconds to seconds: for example, 2_500_000 ns gives 0.0025, which
                // is logged as 0.002500000.
                final var duration = (end - start) / 1_000_000_000.0;
                final var success = future.isSuccess();
                final var ch = future.channel();

                timeLogger.debug(String.format("Send time: ch=%s local=%s remote=%s dest=%s mid=%s duration=%.9f success=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    destination,
                    messageId,
                    duration,
                    success));
            }
        }

    }

    /**
     * Generate unique IDs.
     */
    private static final class MessageIdGenerator {

        private final String channelId;
        private final AtomicLong counter;

        MessageIdGenerator(final ChannelId channelId) {
            // The colon is appended once here, so each id is this prefix plus the counter. For
            // example, short text "a1b2c3d4" yields "a1b2c3d4:1", then "a1b2c3d4:2".
            this.channelId = Objects.requireNonNull(channelId).asShortText() + ":";

            // ID is channel_id + ":" + counter
            this.counter = new AtomicLong();
        }

        String newId() {
            // incrementAndGet makes the first id of a channel end in 1.
            return channelId + counter.incrementAndGet();
        }

    }

}
