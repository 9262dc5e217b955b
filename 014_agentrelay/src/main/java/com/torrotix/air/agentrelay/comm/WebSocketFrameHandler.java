/*
 * Handles text WebSocket frames on the relay's connection to the server. Once the handshake
 * completes it sends a relay init frame, then requires the server's first parsed message to be an
 * init message that carries a server id before it acts on anything else. A wrong first message or
 * a missing id marks the channel insecure and closes it, and every later frame is then dropped. On
 * a valid init it stores the server id on the channel, completes the first-message promise, fires
 * an application-handshake event and installs idle detection. Later messages are dispatched by
 * type: connection tests, upgrades and log uploads run on the communication executor, and restart
 * runs inline.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.agentcomm.ApplicationHandshakeCompleteEvent;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.GetUpgradeJarRequest;
import com.torrotix.air.devilfish.agentcomm.api.GetUpgradeJarResult;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.api.SetRelayCommTestResultRequest;
import com.torrotix.air.devilfish.agentcomm.api.UploadRelayLogRequest;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayUpgradeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.UnknownRelayMessage;
import com.torrotix.air.devilfish.log.Log4jLogFileRetriever;
import com.torrotix.air.mw.worker.WorkerImplLauncher;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.log4j.Logger;

public class WebSocketFrameHandler {
    private static final Logger log = Logger.getLogger(WebSocketFrameHandler.class);

    // Interface to relay control functions
    protected interface RelayControl {
        void restart();
        void upgrade();
    }

    // Implementation of relay control interface
    private static class RelayControlImpl implements RelayControl {

        @Override
        public void restart() {
            WorkerImplLauncher.getInstance().restart();
        }

        @Override
        public void upgrade() {
            WorkerImplLauncher.getInstance().upgrade();
        }
    }

    private final WebSocketFrameFactory webSocketFrameFactory;
    private final ProtocolSerializer serializer;
    private final RelayControl relayControl;
    private final Executor commPool;
    private final ApiClient client;
    private final RelayId relayId;
    private final int proxyPort;
    private final IOHelper ioHelper;
    private final Log4jLogFileRetriever logHelper;

    /**
     * Completed when the server's init message is accepted; getFirstMessageFuture creates it
     * lazily and never replaces it.
     */
    private ChannelPromise firstMessageFuture;

    /**
     * Set when the server fails the init check and never cleared, so every later frame on this
     * handler instance is discarded.
     */
    protected boolean channelInsecure;
    /**
     * Becomes true only after a valid RelayServerInitMessage; until then any other message closes
     * the channel.
     */
    protected boolean initialized;

    public WebSocketFrameHandler(RelayId relayId, WebSocketFrameFactory webSocketFrameFactory, Executor commPool,
            ApiClient client, ProtocolSerializer serializer, int proxyHttpPort, IOHelper ioHelper, Log4jLogFileRetriever logHelper) {
        this(relayId, webSocketFrameFactory, commPool, client, serializer, proxyHttpPort, ioHelper, logHelper, new RelayControlImpl());
    }

    public WebSocketFrameHandler(RelayId relayId, WebSocketFrameFactory webSocketFrameFactory, Executor commPool,
            ApiClient client, ProtocolSerializer serializer, int proxyHttpPort, IOHelper ioHelper, Log4jLogFileRetriever logHelper,
            RelayControl relayControl) {
        this.relayId = Objects.requireNonNull(relayId);
        this.webSocketFrameFactory = Objects.requireNonNull(webSocketFrameFactory);
        this.commPool = Objects.requireNonNull(commPool);
        this.client = Objects.requireNonNull(client);
        this.serializer = Objects.requireNonNull(serializer);
        this.relayControl = Objects.requireNonNull(relayControl);
        this.ioHelper = Objects.requireNonNull(ioHelper);
        this.logHelper = Objects.requireNonNull(logHelper);
        // The port is not validated here; it is passed to the connection test as the local proxy
        // port.
        this.proxyPort = proxyHttpPort;
    }

    /**
     * Starts the application exchange by sending the relay init frame; a failed write fires the
     * exception down the pipeline and closes the channel (see write).
     */
    public void handshakeComplete(ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();
        write(ch, webSocketFrameFactory.createRelayInitMessageFrame(ch));
    }

    public void frameReceived(ChannelHandlerContext ctx, TextWebSocketFrame textFrame) throws Exception {
        Channel ch = ctx.channel();

        // Checked before any parsing, so nothing from a rejected server is deserialized, not even
        // keep-alive text.
        if (channelInsecure) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Discarding message on insecure channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx)));
            }

            return;
        }

        String text = textFrame.text();

        // Keep-alive text is matched by prefix and dropped before deserialization, so it is
        // accepted even before initialization and never counts as the init message.
        if (text.startsWith("NOIDLE")) {
            if (log.isDebugEnabled()) {
                log.debug("Received " + text);
            }
            return;
        }

        RelayMessage msg = serializer.deserialize(RelayMessage.class, text);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Received message: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx),
                    msg.getClass().getSimpleName()));
        }

        // The first parsed message gates the session. For example, if a RelayRestartMessage
        // arrives first, it is rejected, channelInsecure is set and the channel closed, so the
        // relay never restarts.
        if (!initialized) {
            if (!(msg instanceof RelayServerInitMessage)) {
                log.error(String.format("Server failed to send proper initial: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx)));

                channelInsecure = true;
                ch.close();
                return;
            }

            ServerId serverId = ((RelayServerInitMessage) msg).getId();

            // An init message with a null id is handled the same way as a wrong first message.
            if (serverId == null) {
                log.error(String.format("Server failed to identify itself: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx)));

                channelInsecure = true;
                ch.close();
                return;
            }

            log.info(String.format("Connected to server: ch=%s local=%s remote=%s peer=%s server=%s",
                    ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ctx), serverId));

            // remember this id
            UCDAttrKeys.setServerId(ctx, serverId);

            // succeed first message future
            getFirstMessageFuture(ch).setSuccess();

            // begin application
            ch.pipeline().fireUserEventTriggered(new ApplicationHandshakeCompleteEvent());

            // detect idle reads and writes on the channel
            ch.pipeline().addFirst(
                    new IdleStateHandler(RelayTimeouts.getWSRelayReadIdleMillis(), RelayTimeouts.getWSRelayWriteIdleMillis(), 0L, TimeUnit.MILLISECONDS));

            // we are good to go
            initialized = true;
            return;
        }

        else if (msg instanceof RelayConnectionTestMessage) {
            RelayConnectionTestMessage m = (RelayConnectionTestMessage) msg;
            // Runs on commPool so that the synchronous download and the result report do not hold
            // the thread that delivers frames.
            commPool.execute(() -> testCommunication(m.getTestFileDownloadUrl(), m.getServerTestStart()));
        }

        else if (msg instanceof RelayRestartMessage) {
            // Restart is invoked directly on the frame-handling thread, unlike the other actions.
            restart();
        }

        else if (msg instanceof RelayShutdownMessage) {
        }

        else if (msg instanceof RelayUpgradeMessage) {

            RelayUpgradeMessage mess = (RelayUpgradeMessage) msg;
            // The URL is read from the message before the handoff; both the download and the
            // upgrade call run on commPool.
            commPool.execute(() -> upgradeRelay(mess.getUpgradeJarUrl()));

            log.info("Got Relay Upgrade Message " + ((RelayUpgradeMessage)msg).getUpgradeJarUrl());
        }

        else if (msg instanceof RelayLogUploadRequestMessage) {
            // Every log file is uploaded in turn within one pooled task; an IOException from one
            // upload is logged by uploadLog, and the loop continues with the next file.
            commPool.execute(() -> {
                Set<File> files = logHelper.getAllLogFiles();
                for (File file : files) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Uploading log to server: path={%s}", file.getAbsolutePath()));
                    }
                    HttpEntity content = ioHelper.createHttpEntity(file);
                    uploadLog(file.getName(), content);
                }
            });
        }

        else if (msg instanceof UnknownRelayMessage) {
            // Types that the serializer maps to UnknownRelayMessage are only logged, never
            // answered.
            UnknownRelayMessage m = (UnknownRelayMessage) msg;
            log.info("Deserialized unimplemented relay message type: " + m.getType());
        }

        else {
            log.info("Deserialized unexpected relay message class: " + msg.getClass().getName());
        }
    }

    /**
     * Upgrades the relay to the jar pointed to by
     * the url passed to the function
     *
     * @param jarUrl the url that the relay
     * jar should be gotten from.
     */
    private void upgradeRelay(final String jarUrl) {

        // Runs on commPool. The destination below is a relative path, so it resolves against the
        // process working directory.
        log.info("Received upgrade request form server: " + jarUrl);

        try {
            // destination location to download upgrade jar
            File upgradeJarDest = new File("air-agentrelay-upgrade.jar");

            // create getUpgradeJarRequest
            GetUpgradeJarRequest req = new GetUpgradeJarRequest();
            req.setUpgradeJarDestination(upgradeJarDest);
            req.setUpgradeJarUrl(jarUrl);

            log.info("Downloading upgrade...");

            // get the upgrade jar from the server
            // getUpgradeJar returns a result with information on jar download
            GetUpgradeJarResult result = client.getUpgradeJar(req);

            // if the download was successful, have the relay upgrade itself
            if (result.isSuccess()) {
                // Only a successful download triggers the upgrade; on failure the reason is logged
                // and nothing else is done.
                relayControl.upgrade();
            }
            else {
                // A local failure cause takes precedence; the server's status code is logged only
                // when there is no local cause.
                Throwable cause = result.getLocalFailureCause();

                if (cause != null) {
                    log.error("Relay upgrade failed because of local error", cause);
                }
                else {
                    log.error("Relay upgrade failed because of remote error: code " + result.getStatus());
                }
            }
        }
        catch (IOException e) {
            log.error("Relay upgrade failed", e);
        }

    }

    /**
     * Uploads one file under this relay's id; an IOException is logged and swallowed, so the
     * caller's loop goes on.
     */
    private void uploadLog(String name, HttpEntity content) {
        try {
            UploadRelayLogRequest request = new UploadRelayLogRequest();
            request.setRelayId(relayId);
            request.setFilename(name);
            request.setLogContent(content);
            client.uploadRelayLog(request);
        }
        catch (IOException e) {
            log.error(String.format("Error uploading relay log file %s to server", name), e);
        }
    }

    /**
     * Runs on commPool. Downloads the server's test file through localhost at proxyPort and
     * reports timings: serverTestStart comes from the server's clock, while testStart and the end
     * time are taken from the relay's clock around the download.
     */
    private void testCommunication(String url, long serverTestStart) {
        log.info("Received connection test request from server");

        long testStart = System.currentTimeMillis();
        String result = client.testRelayFileDownload(relayId, url, "localhost", proxyPort);

        SetRelayCommTestResultRequest request = new SetRelayCommTestResultRequest();

        request.setRelayId(relayId);
        request.setApiTestUrl(url);
        // The websocket and relay-API results are fixed at "OK"; only the API result comes from
        // the download call.
        request.setWebsocketTestResult("OK");
        request.setApiTestResult(result);
        request.setRelayApiTestResult("OK");
        // this is the server's test start time as sent in the test message
        request.setServerTestStart(serverTestStart);
        // this is the time the relay started the test
        request.setRelayTestStart(testStart);
        request.setRelayTestEnd(System.currentTimeMillis());

        try {
            // Any exception from the report is logged rather than rethrown, since this runs as a
            // pool task.
            client.setRelayCommTestResult(request);
        }
        catch (Exception e) {
            log.error("Connection test failed", e);
        }
    }

    /**
     * Synchronized so that concurrent callers share one promise. The first call creates it from
     * the given channel, and every later call returns that same promise, whatever channel it is
     * passed.
     */
    synchronized ChannelPromise getFirstMessageFuture(Channel ch) {
        if (firstMessageFuture != null) {
            return firstMessageFuture;
        }

        return firstMessageFuture = ch.newPromise();
    }

    private void restart() {
        log.info("Received restart request from server");
        relayControl.restart();
    }

    /**
     * Flushes at once; on failure the exception is fired through the pipeline and the channel is
     * closed, so a failed init frame ends the connection.
     */
    private void write(Channel ch, Object msg) {
        ch.writeAndFlush(msg)
            .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
            .addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }

}
