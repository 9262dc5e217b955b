// Stand-in for the server that commands agents and relays (a host program that is not rebuilt).
package com.torrotix.stubs.server;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.SslHandshakeEventHandlerBase;
import com.torrotix.air.devilfish.agentcomm.SslSessionDetails;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPath;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;
import com.torrotix.air.keytool.KeytoolHelper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

/**
 * The server agents and relays connect to, on loopback over TLS: the WebSocket endpoints
 * /agent-api/v1/wss/event and /relay-event (init answered with the server's id, messages pushed with
 * push), the agent HTTP API (AgentApiHandler) and GET /files/NAME from the data folder (test
 * downloads, upgrade jars). More HTTP paths are added with addHandler. What arrives is kept in the
 * StubStore and printed. Settings: -Dstubserver.port (7919, 0 = any free port),
 * -Dstubserver.data (stub-server-data; holds the server's keystore, made on first start, and
 * files/). Lines on standard input: "push ID JSON" sends an agent or relay message, "command JSON"
 * adds a command for an agent and tells the agent.
 */
public class StubServer {
    public static final String SERVER_ID = "server-stub";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final int requestedPort;
    private final File dataDir;
    private final StubStore store = new StubStore();
    private final ProtocolSerializer serializer = new ProtocolSerializer();
    private final List<StubHttpHandler> handlers = new CopyOnWriteArrayList<StubHttpHandler>();
    private final Map<EndpointId, Channel> connected = new ConcurrentHashMap<EndpointId, Channel>();
    private EventLoopGroup group;
    private Channel serverChannel;

    public StubServer(int port, File dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
        handlers.add(new AgentApiHandler(store));
        addHandler(new ComponentHandler(store));
        handlers.add(new StubHttpHandler() {
            @Override
            public FullHttpResponse handle(ChannelHandlerContext ctx, FullHttpRequest request) throws IOException {
                return serveFile(request);
            }
        });
        addHandler(new ArtifactHandler(dataDir));
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Integer.getInteger("stubserver.port", 7919),
                new File(System.getProperty("stubserver.data", "stub-server-data")));
        server.start();
        StubStore.print("listening on wss://localhost:" + server.getPort() + " (data " + server.dataDir.getAbsolutePath()
                + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Thread console = new Thread(() -> server.console(in));
        console.setDaemon(true);
        console.start();
        server.serverChannel.closeFuture().sync();
    }

    public void start() throws Exception {
        final SslContext ssl = SslContextBuilder.forServer(keyManagerFactory())
                .trustManager(InsecureTrustManagerFactory.INSTANCE)
                .clientAuth(ClientAuth.OPTIONAL)
                .build();
        group = new NioEventLoopGroup(2);
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ChannelPipeline p = ch.pipeline();
                        p.addLast("SSL", ssl.newHandler(ch.alloc()));
                        p.addLast(new ClientIdentityHandler());
                        p.addLast(new HttpServerCodec());
                        p.addLast(new HttpObjectAggregator(64 * 1024 * 1024));
                        p.addLast(new Router());
                    }
                })
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort)).sync().channel();
    }

    public void stop() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        if (group != null) {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public StubStore getStore() {
        return store;
    }

    public File getDataDir() {
        return dataDir;
    }

    ProtocolSerializer getSerializer() {
        return serializer;
    }

    /** Adds a group of HTTP paths, asked after the ones added before. */
    public void addHandler(StubHttpHandler handler) {
        handlers.add(handler);
    }

    /**
     * Sends an agent or relay message to the connected agent or relay.
     * @return false when it is not connected
     */
    public boolean push(EndpointId id, Object message) {
        Channel ch = connected.get(id);
        if (ch == null) {
            StubStore.print("not connected: " + id);
            return false;
        }
        SendHelper.forChannel(ch, serializer).send(message);
        StubStore.print("pushed to " + id + ": " + serializer.serialize(message));
        return true;
    }

    /** Adds a command in state NEW and tells its agent, if connected. */
    public boolean addCommand(AgentCommandMessage cmd) {
        store.addCommand(cmd);
        CommandStateChangeMessage msg = new CommandStateChangeMessage();
        msg.setCommandId(cmd.getId());
        msg.setNewState(cmd.getState());
        msg.setNewStateVersion(cmd.getStateVersion());
        return push(cmd.getAgentId(), msg);
    }

    void connected(EndpointId id, Channel ch) {
        connected.put(id, ch);
    }

    void disconnected(EndpointId id, Channel ch) {
        connected.remove(id, ch);
    }

    /** Reads console lines until the input ends. */
    void console(BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split("\\s+", 3);
                try {
                    if (w[0].equals("push") && w.length == 3) {
                        boolean relay = RelayId.isRelayId(w[1]);
                        Class<?> type = relay ? RelayMessage.class : AgentMessage.class;
                        push(relay ? new RelayId(w[1]) : new AgentId(w[1]), serializer.deserialize(type, w[2]));
                    }
                    else if (w[0].equals("command") && w.length >= 2) {
                        AgentCommandMessage cmd = serializer.deserialize(AgentCommandMessage.class,
                                line.trim().substring("command".length()));
                        addCommand(cmd);
                    }
                    else if (!w[0].isEmpty()) {
                        StubStore.print("commands: push AGENT_OR_RELAY_ID JSON | command JSON");
                    }
                }
                catch (Exception e) {
                    StubStore.print("bad command: " + e);
                }
            }
        }
        catch (IOException e) {
            StubStore.print("console closed: " + e);
        }
    }

    /**
     * The server's TLS identity (CN=localhost), kept in the data folder so pins stay valid across
     * restarts; made on first start.
     */
    private KeyManagerFactory keyManagerFactory() throws Exception {
        File file = new File(dataDir, "stub-server.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, KEYSTORE_PASSWORD);
            }
        }
        else {
            KeytoolHelper kh = new KeytoolHelper();
            KeyPair pair = kh.generateKeyPair("RSA", 2048);
            long now = System.currentTimeMillis();
            Certificate cert = kh.build("CN=localhost", new Date(now - 300000L), new Date(now + 3650L * 86400000L),
                    pair, "SHA256WithRSA");
            ks.load(null, KEYSTORE_PASSWORD);
            ks.setKeyEntry("stub-server", pair.getPrivate(), KEYSTORE_PASSWORD, new Certificate[] {cert});
            Files.createDirectories(dataDir.toPath());
            try (OutputStream out = new FileOutputStream(file)) {
                ks.store(out, KEYSTORE_PASSWORD);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        return kmf;
    }

    /** GET /files/NAME: a file of the data folder's files directory. */
    private FullHttpResponse serveFile(FullHttpRequest request) throws IOException {
        String path = new QueryStringDecoder(request.uri()).path();
        if (!request.method().equals(HttpMethod.GET) || !path.startsWith("/files/")) {
            return null;
        }
        File dir = new File(dataDir, "files").getCanonicalFile();
        File file = new File(dir, path.substring("/files/".length())).getCanonicalFile();
        if (!file.getPath().startsWith(dir.getPath() + File.separator) || !file.isFile()) {
            return response(HttpResponseStatus.NOT_FOUND, "text/plain", "no such file: " + path);
        }
        StubStore.print("file download: " + path);
        FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                Unpooled.wrappedBuffer(Files.readAllBytes(file.toPath())));
        r.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/octet-stream");
        return r;
    }

    static FullHttpResponse response(HttpResponseStatus status, String contentType, String body) {
        FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                body == null ? Unpooled.EMPTY_BUFFER : Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
        if (contentType != null) {
            r.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        }
        return r;
    }

    /** Records the client certificate each TLS connection presents. */
    private class ClientIdentityHandler extends SslHandshakeEventHandlerBase {
        ClientIdentityHandler() {
            super("SSL");
        }

        @Override
        protected boolean onHandshakeSuccess(ChannelHandlerContext ctx, SslSessionDetails details) {
            store.clients.add(String.valueOf(details.getPeerName()));
            return true;
        }

        @Override
        protected boolean onHandshakeFailure(ChannelHandlerContext ctx, Throwable cause) {
            StubStore.print("TLS handshake failed: " + ctx.channel().remoteAddress() + ": " + cause);
            return true;
        }
    }

    /** Sends HTTP requests to the WebSocket endpoints or to the first handler that answers. */
    private class Router extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            String path = new QueryStringDecoder(request.uri()).path();
            boolean agent = path.equals(ApiPath.AGENT_WEBSOCKET_PATH);
            if ((agent || path.equals(ApiPath.RELAY_WEBSOCKET_PATH))
                    && "websocket".equalsIgnoreCase(request.headers().get(HttpHeaderNames.UPGRADE))) {
                WebSocketServerHandshaker handshaker = new WebSocketServerHandshakerFactory(
                        "wss://localhost" + path, null, false, 16 * 1024 * 1024).newHandshaker(request);
                if (handshaker == null) {
                    WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
                    return;
                }
                handshaker.handshake(ctx.channel(), request);
                ctx.pipeline().addBefore(ctx.name(), null, new IdleStateHandler(0, 30, 0));
                ctx.pipeline().replace(this, null, new EventSocketHandler(StubServer.this, !agent, handshaker));
                return;
            }
            FullHttpResponse response = null;
            try {
                for (StubHttpHandler h : handlers) {
                    if ((response = h.handle(ctx, request)) != null) {
                        break;
                    }
                }
                if (response == null) {
                    response = response(HttpResponseStatus.NOT_FOUND, "text/plain", "no such path: " + path);
                }
            }
            catch (Exception e) {
                StubStore.print("request failed: " + request.method() + " " + path + ": " + e);
                response = response(HttpResponseStatus.INTERNAL_SERVER_ERROR, "text/plain", String.valueOf(e));
            }
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            HttpUtil.setContentLength(response, response.content().readableBytes());
            HttpUtil.setKeepAlive(response, keepAlive);
            if (keepAlive) {
                ctx.writeAndFlush(response);
            }
            else {
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }
}
