/*
 * Keeps one relay WebSocket connection going: start makes the first attempt, and each attempt
 * builds a channel and listens to its connect, handshake, first-message and close futures. When a
 * channel closes, its path is reported bad unless a first message had arrived, and a new attempt
 * is queued on that channel's event loop. Delays back off randomly below a ceiling that starts at
 * 0, becomes 5000 ms, doubles per attempt and stops at 60000 ms; a completed first message resets
 * it. Each attempt asks serverConnectionInfo for a fresh path.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelId;
import io.netty.channel.EventLoop;

import java.net.SocketAddress;
import java.net.URI;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class RelayWSClient {
    
    private static final Logger log = Logger.getLogger(RelayWSClient.class);

    private final ClientChannelFactory clientChannelFactory;
    private final ServerConnectionInfo serverConnectionInfo;
    private final ScheduledExecutorService reconnectTimerPool;
    private final Random random;
    
    // protected by lock over this instance
    private int timeout;
    
    public RelayWSClient(ClientChannelFactory clientChannelFactory,
            ServerConnectionInfo serverConnectionInfo, 
            ScheduledExecutorService reconnectTimerPool) {
        this.clientChannelFactory = Objects.requireNonNull(
                clientChannelFactory);
        this.serverConnectionInfo = Objects.requireNonNull(
                serverConnectionInfo);
        this.reconnectTimerPool = Objects.requireNonNull(
                reconnectTimerPool);
        this.random = new Random();
    }
    
    public void start() {
        reconnect(null);
    }
    
    synchronized private void resetTimeout() {
        timeout = 0;
    }
    
    /**
     * Ceilings run 0, 5000, 10000, 20000, 40000, then 60000, since 80000 is capped.
     */
    synchronized private void increaseTimeout() {
        if (timeout == 0) {
            timeout = 5000;
        }
        else {
            timeout *= 2;
        }
        if (timeout > 60000) {
            timeout = 60000;
        }
    }
    
    /**
     * The delay is drawn from the ceiling before raising it, so the first attempt after a reset
     * runs at once. E.g. a ceiling of 20000 gives a delay in 0..19999 and leaves 40000. A delay of
     * 0 runs the task on the calling thread.
     */
    private void doTimeout(Runnable runnable) {
        int delay;
        synchronized (this) {
            delay = timeout;
            if (delay > 0) {
                delay = random.nextInt(delay);
            }
            increaseTimeout();
        }
        if (delay > 0) {
            log.info(String.format("Reconnecting in %d ms", delay));
            reconnectTimerPool.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        }
        else {
            runnable.run();
        }
    }
    
    private void connectComplete(ChannelFuture future) {
        Channel ch = future.channel();
        if (future.isSuccess()) {
            log.info(makeChannelMessage("TCP connection complete", ch)); 
        } else {
            log.info(makeChannelMessage("TCP connection failed", ch));
        }
    }
    
    private void handshakeComplete(ChannelFuture future) {
        Channel ch = future.channel();
        if (future.isSuccess()) {
            log.info(makeChannelMessage("Websocket handshake complete", ch)); 
        } else {
            log.info(makeChannelMessage("Websocket handshake failed", ch));
        }
    }
    
    /**
     * A channel without the path attribute is not reported; reason may be null.
     */
    private void pathIsBad(Channel ch, Throwable reason) {
        ServerConnectionPath path = UCDAttrKeys.getServerConnectionPath(ch);
        if (path != null) {
            serverConnectionInfo.pathIsBad(path, reason);
        }
    }
    
    private void pathIsGood(Channel ch) {
        ServerConnectionPath path = UCDAttrKeys.getServerConnectionPath(ch);
        if (path != null) {
            serverConnectionInfo.pathIsGood(path);
        }
    }
    
    /**
     * With a loop, the work is posted to that event loop and repeated there with null. The path is
     * fetched before the delay, so a scheduled attempt uses the path chosen at scheduling time.
     */
    synchronized private void reconnect(EventLoop loop) {
        
        // if must connect from specific thread, send task
        // then later reconnection is done in task on expected thread
        if (loop != null) {
            loop.execute(new Runnable() {
                @Override
                public void run() {
                    reconnect(null);
                }
            });
        }
        
        // acquire path to server, then start timed reconnection
        else {
            final ServerConnectionPath path = serverConnectionInfo.getPath();
            doTimeout(new Runnable() {
                @Override
                public void run() {
                    connect(path);
                }
            });
        }
    }
    
    /**
     * Listeners added to futures that have already completed are still notified by Netty, so no
     * stage is missed.
     */
    private void connect(ServerConnectionPath path) {
        ClientChannel clientChannel = clientChannelFactory.create(path);
        log.info(String.format("Connecting to server: ch=%s uri=%s", 
                clientChannel.getChannel().id(), path.getWebSocketURI()));
        
        // track attempting to connect
        clientChannel.getChannel().closeFuture().addListener(new ChannelCloseListener());
        clientChannel.getConnectionFuture().addListener(new ConnectionCompleteListener());
        clientChannel.getWebSocketHandshakeFuture().addListener(new HandshakeCompleteListener());
        clientChannel.getFirstMessageFuture().addListener(new FirstMessageListener());
    }
    
    /**
     * A null channel prints placeholders, so the message can always be formatted.
     */
    private String makeChannelMessage(String msg, Channel ch) {
        
        // channel state
        ChannelId id = null;
        SocketAddress local = null;
        SocketAddress remote = null;
        URI uri = null;
        if (ch != null) {
            id = ch.id();
            local = ch.localAddress();
            remote = ch.remoteAddress();
            uri = ch.attr(UCDAttrKeys.ServerUri).get();
        }
        
        // format message
        return String.format("%s: ch=%s local=%s remote=%s uri=%s", 
                msg,
                toString(id, "<none>"),
                ACLoggers.formatSocketAddress(local),
                ACLoggers.formatSocketAddress(remote),
                toString(uri, "<none>"));
    }
    
    private String toString(Object o, String defaultValue) {
        if (o == null) {
            return defaultValue;
        }
        else {
            return o.toString();
        }
    }
    
    private void channelClosed(ChannelFuture future) {
        
        Channel ch = future.channel();
        log.info(makeChannelMessage("Connection closed", ch)); 
        
        // report the path bad only if it has not already been deemed good
        if (!UCDAttrKeys.isFirstMessageReceived(ch)) {
            Throwable cause = null;
            // The cause stays null when the close future succeeded.
            if (!future.isSuccess()) {
                cause = future.cause();
            }
            pathIsBad(ch, cause);
        }
        
        // try again on same thread
        reconnect(ch.eventLoop());
    }
    
    /**
     * Runs when the first-message future completes; the attribute makes a later close skip the
     * bad-path report, and the reset makes the next reconnect immediate.
     */
    private void firstMessageReceived(ChannelFuture future) {
        
        Channel ch = future.channel();
        if (log.isDebugEnabled()) {
            log.debug(makeChannelMessage("Application handshake complete", ch)); 
        }
        UCDAttrKeys.setFirstMessageReceived(ch, true);
        
        pathIsGood(ch);
        resetTimeout();
    }
    
    /**
     * Each listener only forwards the completed future to the matching private method of the
     * enclosing client.
     */
    class ConnectionCompleteListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            connectComplete(future);
        }
        
    }
    
    class HandshakeCompleteListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            handshakeComplete(future);
        }
        
    }
    
    class FirstMessageListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            firstMessageReceived(future);
        }
        
    }
    
    class ChannelCloseListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            channelClosed(future);
        }
        
    }

}
