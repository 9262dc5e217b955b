/*
 * Bridges a WebSocket channel to the agent message handlers. After the transport handshake it
 * sends an agent init frame, then expects the first parsed message to be an AgentServerInitMessage
 * carrying a server id. A wrong first message marks the channel insecure and closes it, and every
 * later frame on it is dropped. A valid init stores the config-test verify id and the server id,
 * completes the first-message promise, fires ApplicationHandshakeCompleteEvent and installs idle
 * timeouts. After that, each message becomes a Runnable from the handler factory, run inline if it
 * is SafeForIOThread and otherwise on the comm pool.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.comm.handler.AgentMessageHandlerFactory;
import com.torrotix.air.agent.comm.handler.SafeForIOThread;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestVerifyIdLookup;
import com.torrotix.air.devilfish.agentcomm.ApplicationHandshakeCompleteEvent;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerInitMessage;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * acts as the connection between the netty styled AgentComm subsystem
 * and the agent message handlers.
 */

public class AgentWebSocketFrameHandler
{
    private static final Logger log = Logger.getLogger(AgentWebSocketFrameHandler.class);
    private final Executor commPool;
    private final WebSocketFrameFactory webSocketFrameFactory;
    private final AgentMessageHandlerFactory agentMessageHandlerFactory;
    private final WebSocketConfigTestVerifyIdLookup verifyIdLookup;
    
    /**
     * Created on first request and completed only when a valid server init message is accepted, so
     * waiters learn that the application-level handshake finished.
     */
    private ChannelPromise firstMessageFuture;
    /**
     * Sender and receiver are cached from channel attributes that ClientChannelFactory sets when
     * it opens the channel.
     */
    private SendHelper sender;
    private RecvHelper recver;
    
    /**
     * Once set, frameReceived returns before parsing anything, so no message on a rejected channel
     * reaches a handler.
     */
    protected boolean channelInsecure;
    /**
     * False until a valid AgentServerInitMessage arrives; while false, the next parsed message
     * must be that init message.
     */
    protected boolean initialized;
    
    public AgentWebSocketFrameHandler(
        final Executor commPool,
        final WebSocketFrameFactory webSocketFrameFactory, 
        final AgentMessageHandlerFactory agentMessageHandlerFactory,
        final WebSocketConfigTestVerifyIdLookup verifyIdLookup)
    {
        this.commPool = Objects.requireNonNull(commPool);
        this.webSocketFrameFactory = Objects.requireNonNull(webSocketFrameFactory);
        this.agentMessageHandlerFactory = Objects.requireNonNull(agentMessageHandlerFactory);
        this.verifyIdLookup = Objects.requireNonNull(verifyIdLookup);
    }
    
    /**
     * Opens the application handshake from the agent side; the server's reply is checked in
     * frameReceived.
     */
    public void handshakeComplete(ChannelHandlerContext ctx)
        throws Exception
    {
        Channel ch = ctx.channel();
        getSender(ctx).send(webSocketFrameFactory.createAgentInitMessage(ch));
    }
    
    public void frameReceived(ChannelHandlerContext ctx, TextWebSocketFrame textFrame)
        throws Exception
    {
        Channel ch = ctx.channel();
        
        if(channelInsecure) {
            if(log.isDebugEnabled())
                log.debug(String.format("Discarding message on insecure channel: ch=%s local=%s remote=%s peer=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx)));
            return;
        }
        
        String text = textFrame.text();
        // NOIDLE frames skip AgentMessage parsing and the init check, so they are handled even
        // before initialized is set.
        if(text.startsWith("NOIDLE")) {
            getRecver(ctx).recvNoIdle(text);
            return;
        }
        
        AgentMessage msg = getRecver(ctx).recv(AgentMessage.class, text);
        
        if(log.isDebugEnabled())
            log.debug(String.format("Received message: ch=%s local=%s remote=%s peer=%s class=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx), msg.getClass().getSimpleName()));
            
        if(!initialized) {
            if(!(msg instanceof AgentServerInitMessage)) {
                log.error(String.format("Server failed to send proper initial: ch=%s local=%s remote=%s peer=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx)));
                
                // this should be a (non-blocking) request to close
                channelInsecure = true;
                ch.close();
                return;
            }
            
            AgentServerInitMessage initMsg = (AgentServerInitMessage) msg;
            ServerId serverId = initMsg.getId();
            if(serverId == null) {
                log.error(String.format("Server failed to identify itself: ch=%s local=%s remote=%s peer=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx)));
                // this should be a (non-blocking) request to close
                channelInsecure = true;
                ch.close();
                return;
            }
            
            // ofNullable means a missing verify id sets the lookup to empty instead of throwing.
            this.verifyIdLookup.setVerifyId(Optional.ofNullable(initMsg.getConfigTestVerifyId()));
            
            log.info(String.format("Connected to server: ch=%s local=%s remote=%s peer=%s server=%s",
                ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx), serverId));
            
            UCDAttrKeys.setServerId(ctx, serverId);
            
            // completion of the first message future signifies application handshake
            this.getFirstMessageFuture(ch).setSuccess();
            
            // The idle handler goes first in the pipeline only after the handshake, so read and
            // write idle timeouts apply to the initialized connection.
            ch.pipeline().fireUserEventTriggered(new ApplicationHandshakeCompleteEvent());
            ch.pipeline().addFirst(new IdleStateHandler(
                AgentTimeouts.getWSAgentReadIdleMillis(), 
                AgentTimeouts.getWSAgentWriteIdleMillis(), 
                0, TimeUnit.MILLISECONDS));
            
            this.initialized = true;
            return;
        }
        
        // Non-init messages reach this point only after initialization; blocking work is kept off
        // the channel's I/O thread by sending it to commPool.
        Runnable handler = agentMessageHandlerFactory.create(msg);
        if(handler instanceof SafeForIOThread)
            handler.run();
        else
            commPool.execute(handler);
    }
    
    /**
     * Synchronized so concurrent callers share one promise; it is created from this channel on the
     * first call and reused afterwards.
     */
    synchronized ChannelPromise getFirstMessageFuture(Channel ch) {
        if(firstMessageFuture != null)
            return firstMessageFuture;
        
        firstMessageFuture = ch.newPromise();
        return firstMessageFuture;
    }
    
    /**
     * A null attribute is not kept, so later calls try the lookup again until the helper has been
     * set.
     */
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if(this.sender == null)
            this.sender = ctx.channel().attr(UCDAttrKeys.Sender).get();
        return sender;
    }
    private RecvHelper getRecver(ChannelHandlerContext ctx) {
        if(this.recver == null)
            this.recver = ctx.channel().attr(UCDAttrKeys.Recver).get();
        return recver;
    }
}
