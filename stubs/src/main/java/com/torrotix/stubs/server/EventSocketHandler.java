// Stand-in for the server (part of StubServer): the agent and relay WebSocket endpoints.
package com.torrotix.stubs.server;

import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayServerInitMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * One agent or relay WebSocket: answers the init message with the server's id (and, to agents,
 * the id its proof-of-connection answers, for their connection tests), keeps the link
 * alive with NOIDLE, and records every other message.
 */
class EventSocketHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
    private final StubServer server;
    private final boolean relay;
    private final WebSocketServerHandshaker handshaker;
    private RecvHelper recver;
    private SendHelper sender;
    private EndpointId peer;

    EventSocketHandler(StubServer server, boolean relay, WebSocketServerHandshaker handshaker) {
        this.server = server;
        this.relay = relay;
        this.handshaker = handshaker;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        ProtocolSerializer serializer = server.getSerializer();
        recver = new RecvHelper(ctx.channel(), serializer);
        sender = SendHelper.forChannel(ctx.channel(), serializer);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
        if (frame instanceof CloseWebSocketFrame) {
            handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
            return;
        }
        if (frame instanceof PingWebSocketFrame) {
            ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
            return;
        }
        if (!(frame instanceof TextWebSocketFrame)) {
            return;
        }
        String text = ((TextWebSocketFrame) frame).text();
        if (text.startsWith("NOIDLE")) {
            recver.recvNoIdle(text);
            return;
        }
        Class<?> type = relay ? RelayMessage.class : AgentMessage.class;
        Object msg = recver.recv(type, text);
        if (msg instanceof AgentInitMessage) {
            AgentServerInitMessage reply = new AgentServerInitMessage();
            reply.setId(new ServerId(StubServer.SERVER_ID));
            reply.setConfigTestVerifyId(VerifyServerConfigMessage.VERIFICATION_ID.toString());
            init(ctx, ((AgentInitMessage) msg).getId(), msg, reply);
        }
        else if (msg instanceof RelayInitMessage) {
            RelayServerInitMessage reply = new RelayServerInitMessage();
            reply.setId(new ServerId(StubServer.SERVER_ID));
            init(ctx, ((RelayInitMessage) msg).getId(), msg, reply);
        }
        else {
            server.getStore().messages.add(msg);
            StubStore.print("message from " + peer + ": " + text);
        }
    }

    private void init(ChannelHandlerContext ctx, EndpointId id, Object init, Object reply) {
        peer = id;
        EndpointIdAttrs.setRemoteId(ctx.channel(), id);
        StubStore.print((relay ? "relay" : "agent") + " connected: " + id + " from " + ctx.channel().remoteAddress());
        sender.send(reply);
        server.connected(id, ctx.channel());
        // recorded last, so whoever waits for the init message can push to the endpoint at once
        server.getStore().endpoints.put(id.getId(), init);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            sender.send(NoIdleMessage.INSTANCE);
            return;
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (peer != null) {
            server.disconnected(peer, ctx.channel());
            StubStore.print("disconnected: " + peer);
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        StubStore.print("websocket error from " + peer + ": " + cause);
        ctx.close();
    }
}
