package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.net.SocketAddress;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Basic exception handling to log relevant information and
 * close failing channels.
 *
 */
public class GenericExceptionHandler extends ChannelDuplexHandler {
    /** logger */
    private static final Logger log = Logger.getLogger(GenericExceptionHandler.class);

    /** pattern of socket close exception messages */
    private static final Pattern REMOTE_CLOSE_MESSAGE =
            Pattern.compile(
                    "^.*(?:connection.*(?:reset|closed|abort|broken)|broken.*pipe).*$",
                    Pattern.CASE_INSENSITIVE);

    /** creates logging helpers */
    static class ChannelExceptionLoggingHelperFactory {
        /**
         * onlyLogFirstException is passed through unchanged; the caller below always sets it to
         * true.
         */
        ChannelExceptionLoggingHelper create(Logger logger, Channel channel, boolean onlyLogFirstException) {
            return new ChannelExceptionLoggingHelper(logger, channel, onlyLogFirstException);
        }
    }


    /** factory used to create helper */
    private ChannelExceptionLoggingHelperFactory channelExceptionLoggingHelperFactory;

    /** helper used to limit stack trace logging to the first exception */
    private ChannelExceptionLoggingHelper helper;


    public GenericExceptionHandler() {
        this(new ChannelExceptionLoggingHelperFactory());
    }


    /** constructor with a custom helper factory */
    GenericExceptionHandler(ChannelExceptionLoggingHelperFactory channelExceptionLoggingHelperFactory) {
        this.channelExceptionLoggingHelperFactory = channelExceptionLoggingHelperFactory;
        // Fails construction with NullPointerException when no factory is given.
        channelExceptionLoggingHelperFactory.getClass();    // trigger exception if null
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Logs before closing, so the record is written while the channel is still open. The
        // exception is not passed further down the pipeline.
        log(ctx.channel(), cause);

        ctx.close();
    }


    /**
     * Simply inject our own logger in the returned promise.
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Failures of the outbound write are reported through the promise, not exceptionCaught, so
        // the promise carries the logging and closing.
        ctx.write(msg, injectExceptionHandling(promise));
    }


    /**
     * Inject our own logger in the returned promise.
     */
    @Override
    public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
            ChannelPromise promise) throws Exception {

        ctx.connect(remoteAddress, localAddress, injectExceptionHandling(promise));
    }


    /**
     * Inject our own logger in the returned promise.
     */
    @Override
    public void bind(ChannelHandlerContext ctx, SocketAddress localAddress, ChannelPromise promise) throws Exception {
        ctx.bind(localAddress, injectExceptionHandling(promise));
    }


    /**
     * Log exception in the given channel-specific context.
     * Unlike #exceptionCaught, this does not close the channel.
     *
     * @param channel the channel in which the exception occurred
     * @param cause   the exception to log
     */
    private void log(Channel channel, Throwable cause) {
        ChannelExceptionLoggingHelper helper = getLoggingHelper(channel);

        if (isRemoteClose(cause)) {
            helper.info("Remote host closed channel", cause);
        }
        else {
            helper.error("Closing channel on exception", cause);
        }
    }


    /**
     * Inject exception handling and channel closing into given promise.
     * This returns the given promise.
     *
     * @param promise the promise to augment
     * @return promise
     */
    private ChannelPromise injectExceptionHandling(ChannelPromise promise) {
        // Netty notifies listeners in the order they were added, so the failure is logged before
        // CLOSE_ON_FAILURE closes the channel.
        return
            promise.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (!future.isSuccess()) {
                        log(future.channel(), future.cause());
                    }
                }
            })
            .addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }


    /**
     * This returns an exception logging helper tied to the given channel
     * to be used to deduplicate stack traces.
     *
     * @param channel the channel to tie the newly-created helper.
     * @return the helper
     */
    private ChannelExceptionLoggingHelper getLoggingHelper(Channel channel) {
        // Created once, on the first logged failure, and tied to the channel seen then. Every
        // later call reuses this same helper.
        if (helper == null) {
            helper = channelExceptionLoggingHelperFactory.create(log, channel, true);
        }

        return helper;
    }


    /**
     * @param cause an exception
     * @return true if the is probably a remote peer initiated channel close
     */
    private boolean isRemoteClose(Throwable cause) {
        // Walks the cause chain, so a wrapped remote-close exception is still logged at info level
        // rather than as an error.
        while (cause != null) {
            String message = cause.getMessage();

            // matches() needs the whole message to fit the pattern, and "." does not cross line
            // breaks. A multi-line message therefore matches only if one line holds everything.
            if ((message != null) && REMOTE_CLOSE_MESSAGE.matcher(message).matches()) {
                return true;
            }

            cause = cause.getCause();
        }

        return false;
    }
}
