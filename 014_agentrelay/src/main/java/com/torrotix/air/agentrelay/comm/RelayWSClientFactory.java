/*
 * Builds a RelayWSClient for one relay identity. It combines long-lived resources held by the
 * factory (thread pools, event loop group, server connection info, features, trust manager factory
 * and HTTP limits) with per-relay values passed to create. create first derives a client
 * SslContext from the detected client protocols and cipher suites, the relay's key pair and the
 * trust manager factory, and logs the effective settings. It then wires a chain: the frame factory
 * feeds the frame handler factory, which also gets an API client, and that feeds the client
 * handler factory. The SSL context and a pin handler factory feed the initializer factory, and
 * both chains end in a ClientChannelFactory that is handed to the client together with the
 * reconnect timer pool.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.agentrelay.comm.api.ApiClientFactory;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.securedata.FingerPrinter;
import com.torrotix.commons.util.ssl.SSLConfigDetector;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * Factory used to create a RelayWSClient which is used to connect to a
 * server and repeatedly reconnect should the connection fail.
 */
public class RelayWSClientFactory {
    private final static Logger log = Logger.getLogger(RelayWSClientFactory.class);

    private final ScheduledExecutorService reconnectTimerPool;
    private final ServerConnectionInfo serverConnectionInfo;
    private final ExecutorService commPool;
    private final PlatformHelper platformHelper;
    private final EventLoopGroup group;
    private final RelayFeatures features;
    /**
     * Not null-checked, unlike the other object fields. It is passed as is to both the SSL context
     * builder and the API client factory, and a null value makes verifyServerIdentity true in
     * create.
     */
    private final TrustManagerFactory trustManagerFactory;
    private final int maxHttpConnectionsPerRoute;
    private final int maxHttpConnections;
    private final int proxyPort;


    /**
     * Only stores the shared resources; nothing is built until create is called. Every object
     * argument except the trust manager factory is rejected with NullPointerException when null,
     * and the three int limits are stored unchecked.
     */
    public RelayWSClientFactory(ExecutorService commPool, ScheduledExecutorService reconnectTimerPool, ServerConnectionInfo serverConnectionInfo,
            PlatformHelper platformHelper, EventLoopGroup group, int maxHttpConnections, int maxHttpConnectionsPerRoute, int proxyPort,
            RelayFeatures features, TrustManagerFactory trustManagerFactory)
    {
        this.reconnectTimerPool = Objects.requireNonNull(reconnectTimerPool);
        this.serverConnectionInfo = Objects.requireNonNull(serverConnectionInfo);
        this.platformHelper = Objects.requireNonNull(platformHelper);
        this.group = Objects.requireNonNull(group);
        this.features = Objects.requireNonNull(features);
        this.commPool = Objects.requireNonNull(commPool);
        this.trustManagerFactory = trustManagerFactory;
        this.maxHttpConnections = maxHttpConnections;
        this.maxHttpConnectionsPerRoute = maxHttpConnectionsPerRoute;
        this.proxyPort = proxyPort;
    }

    /**
     * Each call builds a fresh SSL context, serializer, API client and factory chain, so two
     * clients made here share only the factory's pools, event loop group, connection info and
     * features. Throws SSLException when the SSL context cannot be built. certKeyPair must be
     * non-null because its key manager factory is read right away.
     */
    public RelayWSClient create(RelayId relayId, String relayName, String relayVersion, File relayHome, CertificateKeyPair certKeyPair,
            PublicKeyMultiPinDirectory pinDirectory, boolean publicKeyPinCheckEnabled)
        throws SSLException
    {
        // server identity is verified unless the insecure trust manager is in use
        boolean verifyServerIdentity = (trustManagerFactory != InsecureTrustManagerFactory.INSTANCE);

        PublicKeyPinHelperFactory publicKeyPinHelperFactory = new PublicKeyPinHelperFactory(publicKeyPinCheckEnabled);
        // One serializer instance is handed to both the frame factory and the frame handler
        // factory.
        ProtocolSerializer serializer = new ProtocolSerializer();

        // create the SSL context
        List<String> protocols = SSLConfigDetector.getEnabledProtocols(SSLConfigDetector.SSLMode.CLIENT);
        List<String> ciphers = SSLConfigDetector.getEnabledCipherSuites(SSLConfigDetector.SSLMode.CLIENT);

        // The key manager presents the relay's own certificate to the server. The session cache
        // holds up to 1000 TLS sessions so that later handshakes can resume them.
        SslContext sslContext = SslContextBuilder.forClient()
                .protocols(protocols)
                .ciphers(ciphers)
                .keyManager(certKeyPair.getKeyManagerFactory())
                .sessionCacheSize(1000)
                .trustManager(trustManagerFactory)
                .build();
        // Runs before the rest of the chain is built, so the effective SSL settings are logged
        // even if a later step fails.
        logSslConfig("client", sslContext, certKeyPair);

        // instantiate and then chain dependencies together
        WebSocketFrameFactory webSocketFrameFactory =
                new WebSocketFrameFactory(relayId, relayName, relayVersion, UUID.randomUUID(), System.currentTimeMillis(), relayHome,
                        features, platformHelper, serializer);
        // The API client gets the same key pair, pin directory, pin-check flag and trust manager
        // factory as the WebSocket connection, plus the HTTP connection limits.
        ApiClient apiClient = new ApiClientFactory().create(serverConnectionInfo, certKeyPair, pinDirectory, publicKeyPinCheckEnabled,
                trustManagerFactory, maxHttpConnections, maxHttpConnectionsPerRoute);
        WebSocketFrameHandlerFactory webSocketFrameHandlerFactory =
                new WebSocketFrameHandlerFactory(relayId, webSocketFrameFactory, commPool, serializer, apiClient, proxyPort);
        WebSocketClientHandlerFactory webSocketClientHandlerFactory =
                new WebSocketClientHandlerFactory(webSocketFrameHandlerFactory);
        // Receives the derived verifyServerIdentity flag together with the pin helper factory that
        // was built from publicKeyPinCheckEnabled.
        RelayPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory = new RelayPublicKeyPinHandlerFactory(pinDirectory,
                publicKeyPinHelperFactory, verifyServerIdentity);
        WebSocketInitializerFactory webSocketInitializerFactory = new WebSocketInitializerFactory(sslContext,
                agentPublicKeyPinHandlerFactory);
        // Joins the two chains: per-connection handlers from the client handler factory, and
        // pipeline setup from the initializer factory, both running on the shared event loop
        // group.
        ClientChannelFactory clientChannelFactory =
                new ClientChannelFactory(group, webSocketClientHandlerFactory, webSocketInitializerFactory);

        return new RelayWSClient(clientChannelFactory, serverConnectionInfo, reconnectTimerPool);
    }

    @SuppressWarnings("deprecation")
    private void logSslConfig(String mode, SslContext context, CertificateKeyPair keypair) {
        SSLEngine engine = context.newEngine(ByteBufAllocator.DEFAULT);

        String[] ciphers = engine.getEnabledCipherSuites();
        Arrays.sort(ciphers);  // sort so we can 'diff' between configurations

        log.info(String.format(
            "Web Agent Relay Communication %s SSL config: protocols=%s ciphers=%s principal=%s pubkeyfp=%s",
            mode,
            Arrays.toString(engine.getEnabledProtocols()),
            Arrays.toString(ciphers),
            keypair.getSubjectPrincipal().getName(),
            FingerPrinter.hexSHA256().fingerprint(keypair.getPublicKey())
        ));
    }
}
