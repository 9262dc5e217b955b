/*
 * Netty handler that logs channel exceptions and failed outbound operations, then closes the
 * channel. exceptionCaught logs through a lazily created ChannelExceptionLoggingHelper and closes
 * the context. write, connect and bind pass on a promise that carries two extra listeners: one
 * logs the failure and one closes the channel on failure. The helper is built with
 * onlyLogFirstException set to true, so once one exception has been logged at error level, later
 * ones drop to debug level.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.net.SocketAddress;

import org.apache.log4j.Logger;

/** Simple exception handler logs the exception and closes the channel. */
public class GenericExceptionHandler extends ChannelDuplexHandler {

    private static final Logger log = 
            Logger.getLogger(GenericExceptionHandler.class);

    /**
     * Created on the first log call with that call's channel, then reused for every later call
     * whatever channel is passed.
     */
    private ChannelExceptionLoggingHelper helper;
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) 
            throws Exception {
        
        log(ctx.channel(), cause);
        // Runs after logging, so the message still reads the channel's id and addresses before the
        // close.
        ctx.close();
    }  
    
    @Override
    public void write(
            ChannelHandlerContext ctx, 
            Object msg,
            ChannelPromise promise) throws Exception {
        
        // The message is passed on unchanged; only the promise gains failure handling.
        ctx.write(msg, injectExceptionHandling(promise));
    }
    
    @Override
    public void connect(
            ChannelHandlerContext ctx,
            SocketAddress remoteAddress, 
            SocketAddress localAddress,
            ChannelPromise promise) throws Exception {
        
        ctx.connect(remoteAddress, localAddress, injectExceptionHandling(promise));
    }
    
    @Override
    public void bind(
            ChannelHandlerContext ctx, 
            SocketAddress localAddress,
            ChannelPromise promise) throws Exception {
        
        ctx.bind(localAddress, injectExceptionHandling(promise));
    }
    
    private void log(Channel ch, Throwable cause) {
        getLoggingHelper(ch).error("Closing channel on exception", cause);
    }
    
    private ChannelPromise injectExceptionHandling(ChannelPromise promise) {
        // addListener returns the same promise, so both listeners go on the caller's promise.
        // Netty notifies them in the order they were added: the failure is logged before
        // CLOSE_ON_FAILURE closes the channel.
        return promise
                .addListener(new ChannelFutureListener() {
                    
                    @Override
                    public void operationComplete(ChannelFuture future)
                            throws Exception {
                        
                        // Successful operations are not logged; only a failed future carries a
                        // cause.
                        if (!future.isSuccess()) {
                            log(future.channel(), future.cause());
                        }
                    }
                })
                .addListener(
                        ChannelFutureListener.CLOSE_ON_FAILURE);
    }
    
    private ChannelExceptionLoggingHelper getLoggingHelper(Channel ch) {
        // Lazy creation keeps one helper for the handler, so its first-exception flag covers every
        // channel event seen here.
        if (helper == null) {
            helper = new ChannelExceptionLoggingHelper(log, ch, true);
        }
        
        return helper;
    }
}
