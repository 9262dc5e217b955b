/*
 * Keeps an agent connected to its server over a websocket and reconnects with a randomized,
 * growing delay after every close. start creates the recovery disk directory, then reconnect picks
 * a path from ServerConnectionInfo, and connect asks the ClientChannelFactory for a channel and
 * attaches listeners to its close, TCP connect, websocket handshake and first-message futures. A
 * successful first message marks the channel as connected, reports its path good and resets the
 * delay. It also runs, on commPool, a fetch of command states from the API that updates the state
 * machines. A close clears the connected channel, reports the path bad if no first message had
 * arrived, and starts the next reconnect.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.LegacyRecoveryObject;
import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.GetCommandsRequest;
import com.torrotix.air.devilfish.agentcomm.api.GetCommandsResult;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelId;
import io.netty.channel.EventLoop;

import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class AgentWSClient {
    private static final Logger log = Logger.getLogger(AgentWSClient.class);
    
    private final AgentId agentId;
    private final ClientChannelFactory clientChannelFactory;
    private final ServerConnectionInfo serverConnectionInfo;
    
    // timer pool for reconnect timeouts
    private final ScheduledExecutorService reconnectTimerPool;
    
    /**
     * Runs resumeInflightCommands after each successful first message, so the API call does not
     * run inside the channel future listener.
     */
    private final Executor commPool;
    
    private final CommandStateMachineService commandStateMachineService;
    private final ApiClient apiClient;
    
    /**
     * Picks a uniform delay below the current timeout bound, so repeated reconnect attempts are
     * spread out rather than fixed.
     */
    private final Random random;
    
    /**
     * Flipped by the first getRecoveryObjects call; every later call gets an empty map instead of
     * the directory's objects.
     */
    private final AtomicBoolean legacyRecoveryStarted;
    private final LegacyRecoveryDirectory recoveryDirectory;
    
    // reconnect delay bound, in milliseconds; 0 means reconnect immediately
    private int timeout;
    
    // the channel the server has answered on, while it is open
    private volatile Channel connectedChannel;
    
    /**
     * Each dependency is stored and then checked, so a null argument throws NullPointerException
     * before the client is usable. timeout starts at 0, so the first connect is not delayed.
     */
    public AgentWSClient(
            AgentId agentId, 
            ClientChannelFactory clientChannelFactory,
            ServerConnectionInfo serverConnectionInfo,
            ScheduledExecutorService reconnectTimerPool,
            Executor commPool,
            CommandStateMachineService commandStateMachineService,
            ApiClient apiClient,
            LegacyRecoveryDirectory recoveryDirectory) {
        
        this.agentId = agentId;
        Objects.requireNonNull(agentId);
        
        this.clientChannelFactory = clientChannelFactory;
        Objects.requireNonNull(clientChannelFactory);
        
        this.serverConnectionInfo = serverConnectionInfo;
        Objects.requireNonNull(serverConnectionInfo);
        
        this.reconnectTimerPool = reconnectTimerPool;
        Objects.requireNonNull(reconnectTimerPool);
        
        this.commPool = commPool;
        Objects.requireNonNull(commPool);
        
        this.commandStateMachineService = commandStateMachineService;
        Objects.requireNonNull(commandStateMachineService);
        
        this.apiClient = apiClient;
        Objects.requireNonNull(apiClient);
        
        this.recoveryDirectory = recoveryDirectory;
        Objects.requireNonNull(recoveryDirectory);
        
        this.random = new Random();
        
        this.legacyRecoveryStarted = new AtomicBoolean();
    }
    
    /**
     * The directory is created before the first connect. With timeout at 0, reconnect(null) runs
     * connect on the calling thread before start returns.
     */
    public void start() throws Exception {
        this.recoveryDirectory.createDiskDirectory();
        reconnect(null);
    }
    
    /**
     * Sends messages on the current connection; fails while the agent is not connected.
     */
    public AgentMessageService asAgentMessageService() {
        return new AgentMessageService() {
            @Override
            public void send(Object message) {
                // The volatile field is read once, so the null check and the send use the same
                // channel even if a close clears the field meanwhile.
                Channel ch = connectedChannel;
                if (ch == null) {
                    throw new IllegalStateException("not connected to server");
                }
                ch.attr(UCDAttrKeys.Sender).get().send(message);
            }
        };
    }
    
    private synchronized void resetTimeout() {
        timeout = 0;
    }
    
    /**
     * Bound sequence on repeated failures: 0, 5000, 10000, 20000, 40000, then 60000, because 80000
     * is capped. It stays at 60000 until resetTimeout.
     */
    private synchronized void increaseTimeout() {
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
     * The delay is drawn from the bound before the bound is raised. After a reset, the first
     * attempt runs at once, the second waits a random time in [0, 5000), and the third in [0,
     * 10000).
     */
    private void doTimeout(Runnable runnable) {
        int t;
        synchronized (this) {
            t = timeout;
            if (t > 0) {
                // nextInt(t) returns 0 to t-1, e.g. 0 to 19999 for a bound of 20000. A draw of 0
                // takes the immediate branch below.
                t = random.nextInt(t);
            }
            increaseTimeout();
        }
        
        if (t > 0) {
            log.info(String.format("Reconnecting in %d ms", t));
            this.reconnectTimerPool.schedule(runnable, t, TimeUnit.MILLISECONDS);
        }
        else {
            // Runs on the calling thread. When called from reconnect, this is still inside
            // reconnect's monitor, so connect runs while holding the lock on this client.
            runnable.run();
        }
    }
    
    private void connectComplete(ChannelFuture future) {
        Channel ch = future.channel();
        if (future.isSuccess()) {
            log.info(makeChannelMessage("TCP connection complete", ch));
        }
        else {
            log.info(makeChannelMessage("TCP connection failed", ch));
        }
    }
    
    private void handshakeComplete(ChannelFuture future) {
        Channel ch = future.channel();
        if (future.isSuccess()) {
            log.info(makeChannelMessage("Websocket handshake complete", ch));
        }
        else {
            log.info(makeChannelMessage("Websocket handshake failed", ch));
        }
    }
    
    /**
     * Channels without a server connection path attribute are ignored, so nothing is reported for
     * them.
     */
    private void pathIsBad(Channel ch, Throwable reason) {
        ServerConnectionPath path = UCDAttrKeys.getServerConnectionPath(ch);
        if (path != null) {
            this.serverConnectionInfo.pathIsBad(path, reason);
        }
    }
    
    private void pathIsGood(Channel ch) {
        ServerConnectionPath path = UCDAttrKeys.getServerConnectionPath(ch);
        if (path != null) {
            this.serverConnectionInfo.pathIsGood(path);
        }
    }
    
    /**
     * With an event loop, the call re-posts itself with null onto that loop and returns. The path
     * is taken from serverConnectionInfo now, before any delay, so a scheduled connect uses the
     * path chosen at this moment.
     */
    private synchronized void reconnect(EventLoop loop) {
        if (loop != null) {
            // force this onto the correct event loop
            loop.execute(new Runnable() {
                public void run() {
                    reconnect(null);
                }
            });
        }
        else {
            final ServerConnectionPath path = this.serverConnectionInfo.getPath();
            doTimeout(new Runnable() {
                public void run() {
                    connect(path);
                }
            });
        }
    }
    
    /**
     * Only the first-message and close listeners change client state; the connect and handshake
     * listeners only log.
     */
    private void connect(ServerConnectionPath path) {
        ClientChannel clientChannel = this.clientChannelFactory.create(path);
        
        log.info(String.format("Connecting to server: ch=%s uri=%s proxy=%s", 
                clientChannel.getChannel().id(), 
                path.getWebSocketURI(), 
                toString(path.getProxy(), "<none>")));
        
        Channel channel = clientChannel.getChannel();
        channel.closeFuture().addListener(new ChannelCloseListener());
        
        ChannelFuture connectionFuture = clientChannel.getConnectionFuture();
        connectionFuture.addListener(new ConnectionCompleteListener());
        
        ChannelFuture whf = clientChannel.getWebSocketHandshakeFuture();
        whf.addListener(new HandshakeCompleteListener());
        
        ChannelFuture firstMessageFuture = clientChannel.getFirstMessageFuture();
        firstMessageFuture.addListener(new FirstMessageListener());
    }
    
    private String makeChannelMessage(String msg, Channel ch) {
        ChannelId id = null;
        SocketAddress local = null;
        SocketAddress remote = null;
        URI uri = null;
        ProxyAddress proxy = null;
        
        if (ch != null) {
            id = ch.id();
            local = ch.localAddress();
            remote = ch.remoteAddress();
            
            uri = ch.attr(UCDAttrKeys.ServerUri).get();
            proxy = ch.attr(UCDAttrKeys.ProxyAddress).get();
        }
        
        return String.format("%s: ch=%s local=%s remote=%s uri=%s proxy=%s", 
                msg, 
                toString(id, "<none>"),
                ACLoggers.formatSocketAddress(local),
                ACLoggers.formatSocketAddress(remote),
                toString(uri, "<none>"),
                toString(proxy, "<none>"));
    }
    
    private String toString(Object o, String defaultValue) {
        if (o == null) {
            return defaultValue;
        }
        else {
            return o.toString();
        }
    }
    
    /**
     * Any exception is logged and dropped. An unsuccessful result does nothing, and because
     * getRecoveryObjects is only called on success, it leaves the legacy recovery objects
     * unclaimed for a later run.
     */
    private void resumeInflightCommands() {
        try {
            GetCommandsRequest request = new GetCommandsRequest();
            request.setAgentId(this.agentId);
            GetCommandsResult result = this.apiClient.getCommands(request);
            if (result.isSuccess()) {
                // Grab any legacy recovery objects.
                Map<UUID, LegacyRecoveryObject> recoveryObjects = getRecoveryObjects();
                
                for (AgentCommandStateSummary cmd : result.getCommands()) {
                    // ro is null for commands that have no legacy recovery object, and it is
                    // passed as null to updateStateMachine.
                    LegacyRecoveryObject ro = recoveryObjects.get(cmd.getId());
                    
                    this.commandStateMachineService.updateStateMachine(
                            cmd.getId(),
                            cmd.getState(),
                            cmd.getStateVersion(),
                            ro);
                }
                
                // If any recovery objects were defined, notify them that recovery is over.
                for (LegacyRecoveryObject ro : recoveryObjects.values()) {
                    // Called on every recovery object from the map, including those whose id
                    // matched no returned command, and only after all state machines are updated.
                    ro.recoveryComplete();
                }
            }
        }
        catch (Exception e) {
            log.error("Failed to resume inflight commands", e);
        }
    }
    
    /**
     * getAndSet lets only one caller receive the directory's objects, even if two connections
     * resume at once. If the directory call throws, the flag stays set, so recovery is not
     * attempted again.
     */
    private Map<UUID, LegacyRecoveryObject> getRecoveryObjects() {
        // We only need to get the recovery objects one time.  Signal recovery has
        // been started to avoid any other threads performing duplicate recovery.
        if (this.legacyRecoveryStarted.getAndSet(true)) {
            return Collections.emptyMap();
        }
        
        return this.recoveryDirectory.getLegacyRecoveryObjects();
    }
    
    /**
     * The identity check stops a late close of an old channel from clearing a newer connected
     * channel.
     */
    private void channelClosed(ChannelFuture future) {
        Channel ch = future.channel();
        log.info(makeChannelMessage("Connection closed", ch));
        if (connectedChannel == ch) {
            connectedChannel = null;
        }
        
        // A close before any application message counts against the path. The cause is taken from
        // the close future only when it failed; otherwise null is reported.
        if (!UCDAttrKeys.isFirstMessageReceived(ch)) {
            Throwable cause = null;
            if (!future.isSuccess()) {
                cause = future.cause();
            }
            pathIsBad(ch, cause);
        }
        
        // The reconnect is passed to this channel's event loop, which then calls reconnect(null)
        // there.
        reconnect(ch.eventLoop());
    }
    
    /**
     * On failure only a log line is written; connectedChannel, the path and the delay are left as
     * they were.
     */
    private void firstMessageReceived(ChannelFuture future) {
        Channel ch = future.channel();
        if (!future.isSuccess()) {
            log.info(makeChannelMessage("Application handshake failed", ch));
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug(makeChannelMessage("Application handshake complete", ch));
        }
        
        // The flag is set first, so a later channelClosed on this channel will not report its path
        // bad.
        UCDAttrKeys.setFirstMessageReceived(ch, true);
        connectedChannel = ch;
        pathIsGood(ch);
        // Resets the delay so the next reconnect after this channel closes starts immediately
        // again.
        resetTimeout();
        
        this.commPool.execute(new ResumeInflightCommandsRunnable());
    }
    
    /**
     * Inner classes that are not static; each one only forwards to the matching method of the
     * enclosing client.
     */
    class ResumeInflightCommandsRunnable implements Runnable {
        public void run() {
            resumeInflightCommands();
        }
    }
    
    class ConnectionCompleteListener implements ChannelFutureListener {
        public void operationComplete(ChannelFuture future) throws Exception {
            AgentWSClient.this.connectComplete(future);
        }
    }
    
    class HandshakeCompleteListener implements ChannelFutureListener {
        public void operationComplete(ChannelFuture future) throws Exception {
            AgentWSClient.this.handshakeComplete(future);
        }
    }
    
    class FirstMessageListener implements ChannelFutureListener {
        public void operationComplete(ChannelFuture future) throws Exception {
            AgentWSClient.this.firstMessageReceived(future);
        }
    }
    
    class ChannelCloseListener implements ChannelFutureListener {
        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            AgentWSClient.this.channelClosed(future);
        }
    }
}
