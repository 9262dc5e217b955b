/*
 * Assembles a fully wired AgentWSClient for one agent identity from the long-lived pools,
 * connection settings and TLS trust configuration held by the factory. Each create call builds a
 * fresh ApiClient, command state machine service, TLS client context and the chain of frame,
 * message, channel-handler and initializer factories that feed ClientChannelFactory. The
 * ApiClient, pin directory and pin-check flag are shared between the HTTP API path and the
 * web-socket path. MessageApiClient is built empty before the client exists and is connected to
 * the client only after construction, closing the loop between internal commands and the client's
 * message service.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.AgentControl;
import com.torrotix.air.agent.AgentNetworkInfoLookup;
import com.torrotix.air.agent.AgentVersion;
import com.torrotix.air.agent.ConnectionConfigurationMigrater;
import com.torrotix.air.agent.SwidTagUpdater;
import com.torrotix.air.agent.cmd.CommandControllerFactory;
import com.torrotix.air.agent.cmd.CommandStateMachineFactory;
import com.torrotix.air.agent.cmd.CommandStateMachineRegistry;
import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactory;
import com.torrotix.air.agent.cmd.internal.InternalCommandFactory;
import com.torrotix.air.agent.codestation.CodestationConfig;
import com.torrotix.air.agent.codestation.CodestationHelper;
import com.torrotix.air.agent.comm.api.ApiClientFactory;
import com.torrotix.air.agent.comm.handler.AgentMessageHandlerFactory;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestVerifyIdLookup;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.api.AgentProperties;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.log.Log4jLogFileRetriever;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.securedata.FingerPrinter;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.OS;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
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

public class AgentWSClientFactory {

    private static final Logger log = Logger.getLogger(AgentWSClientFactory.class);

    /**
     * Runs command state machine work; passed to CommandStateMachineService.
     */
    private final ExecutorService csmPool;

    /**
     * Handed to CommandStateMachineFactory rather than to the service itself.
     */
    private final ExecutorService csmProcessPool;

    /**
     * Shared by the command state machine service, the frame handler factory and the client.
     */
    private final ExecutorService commPool;

    private final ScheduledExecutorService reconnectTimerPool;

    private final ServerConnectionInfo serverConnectionInfo;

    private final PlatformHelper platformHelper;

    private final EventLoopGroup group;

    private final ExternalCommandFactory externalCommandFactory;

    /**
     * This and the per-route limit are passed only to ApiClientFactory for the HTTP API client.
     */
    private final int maxHttpConnections;

    private final int maxHttpConnectionsPerRoute;

    private final AgentFeatures features;

    /**
     * Used for both the ApiClient and the web-socket SslContext; its identity also decides whether
     * server host names are verified.
     */
    private final TrustManagerFactory trustManagerFactory;

    private final SwidTagUpdater swidTagUpdater;

    private final Path upgradeFile;

    private final JavaHomeHelper javaHomeHelper;

    private final PathUtils pathUtils;

    private final OS os;

    private final CPU cpu;

    /**
     * The two connection limits and trustManagerFactory are stored as given; every other argument
     * must be non-null.
     */
    public AgentWSClientFactory(ExecutorService csmPool,
                                ExecutorService csmProcessPool,
                                ExecutorService commPool,
                                ScheduledExecutorService reconnectTimerPool,
                                ServerConnectionInfo serverConnectionInfo,
                                PlatformHelper platformHelper,
                                EventLoopGroup group,
                                ExternalCommandFactory externalCommandFactory,
                                int maxHttpConnections,
                                int maxHttpConnectionsPerRoute,
                                AgentFeatures features,
                                TrustManagerFactory trustManagerFactory,
                                SwidTagUpdater swidTagUpdater,
                                Path upgradeFile,
                                JavaHomeHelper javaHomeHelper,
                                PathUtils pathUtils,
                                OS os,
                                CPU cpu) {

        this.csmPool = Objects.requireNonNull(csmPool);
        this.csmProcessPool = Objects.requireNonNull(csmProcessPool);
        this.commPool = Objects.requireNonNull(commPool);
        this.reconnectTimerPool = Objects.requireNonNull(reconnectTimerPool);
        this.serverConnectionInfo = Objects.requireNonNull(serverConnectionInfo);
        this.platformHelper = Objects.requireNonNull(platformHelper);
        this.group = Objects.requireNonNull(group);
        this.externalCommandFactory = Objects.requireNonNull(externalCommandFactory);
        this.features = Objects.requireNonNull(features);
        this.swidTagUpdater = Objects.requireNonNull(swidTagUpdater);

        this.maxHttpConnections = maxHttpConnections;
        this.maxHttpConnectionsPerRoute = maxHttpConnectionsPerRoute;
        this.trustManagerFactory = trustManagerFactory;
        this.upgradeFile = Objects.requireNonNull(upgradeFile);
        this.javaHomeHelper = Objects.requireNonNull(javaHomeHelper);
        this.pathUtils = Objects.requireNonNull(pathUtils);
        this.os = Objects.requireNonNull(os);
        this.cpu = Objects.requireNonNull(cpu);
    }

    public AgentWSClient create(AgentId agentId,
                                String name,
                                AgentControl agentControl,
                                ConnectionConfigurationMigrater confMigrater,
                                File agentHome,
                                File workDir,
                                CertificateKeyPair certKeyPair,
                                PublicKeyPinDirectory pinDirectory,
                                PropertiesCollector propertiesCollector,
                                AgentNetworkInfoLookup agentIpLookup,
                                LegacyRecoveryDirectory legacyRecoveryDirectory,
                                boolean publicKeyPinCheckEnabled) throws SSLException {
        // Identity comparison: host-name verification is off only when the exact
        // InsecureTrustManagerFactory.INSTANCE singleton was supplied; any other factory,
        // including null, leaves it on.
        boolean verifyServerIdentity = trustManagerFactory != InsecureTrustManagerFactory.INSTANCE;
        // The same enablement flag and pinDirectory also go to ApiClientFactory, so HTTP API calls
        // and the web-socket channel apply one pin policy.
        PublicKeyPinHelperFactory publicKeyPinHelperFactory = new PublicKeyPinHelperFactory(
                publicKeyPinCheckEnabled);

        // A single serializer instance feeds both SendHelperFactory and RecvHelperFactory below.
        ProtocolSerializer serializer = new ProtocolSerializer();
        ApiClient apiClient = new ApiClientFactory().create(serverConnectionInfo,
                certKeyPair,
                pinDirectory,
                publicKeyPinCheckEnabled,
                trustManagerFactory,
                maxHttpConnections,
                maxHttpConnectionsPerRoute);
        // One properties object is shared by the frame factory and the message handler factory.
        AgentProperties properties = new AgentProperties(propertiesCollector);
        MessageApiClient messageApiClient = new MessageApiClient();
        // The CodestationHelper here is built from a no-argument CodestationConfig, so it takes
        // none of this factory's or this method's parameters; messageApiClient has no message
        // service yet at this point.
        InternalCommandFactory internalCommandFactory = new InternalCommandFactory(features, pathUtils, javaHomeHelper, messageApiClient, new CodestationHelper(new CodestationConfig()));
        // The inner factory gets csmProcessPool while the service itself uses csmPool and
        // commPool; both share the one apiClient.
        CommandStateMachineService commandStateMachineService = new CommandStateMachineService(agentId,
                new CommandStateMachineFactory(
                        agentId,
                        csmProcessPool,
                        new CommandStateMachineRegistry(),
                        new CommandControllerFactory(externalCommandFactory, ShellHelper.getInstance(), internalCommandFactory),
                        apiClient),
                csmPool,
                commPool,
                apiClient);
        // The recovery directory supplied by the caller.
        LegacyRecoveryDirectory recoveryDirectory = legacyRecoveryDirectory;

        // Protocol and cipher lists come from the detector rather than from JVM defaults; the
        // ciphers are copied into a list for the builder's Iterable parameter.
        String protocols[] = SSLContextProtocolDetector.getSupportedSslContextProtocols(true);
        List<String> ciphers = new ArrayList<>(
            Arrays.asList(SSLContextProtocolDetector.getSupportedCipherSuites()));
        // The key manager makes the agent present its own certificate to the server; the session
        // cache is capped at 1000 entries.
        SslContext sslContext =
            SslContextBuilder
                .forClient()
                .protocols(protocols)
                .ciphers(ciphers)
                .keyManager(certKeyPair.getKeyManagerFactory())
                .sessionCacheSize(1000L)
                .trustManager(trustManagerFactory)
                .build();
        // Logged after build so the values shown are what an engine from this context actually
        // enables.
        logSslConfig("client", sslContext, certKeyPair);
        // A random UUID and the current time are captured once per create call, so each client
        // gets its own values.
        WebSocketFrameFactory webSocketFrameFactory = new WebSocketFrameFactory(agentId, name, agentControl.getVersion(), properties, UUID.randomUUID(),
            System.currentTimeMillis(), agentHome, workDir, features, platformHelper, javaHomeHelper, os, cpu);
        AgentMessageHandlerFactory agentMessageHandlerFactory = new AgentMessageHandlerFactory(features,
                swidTagUpdater, new IOHelper(), new Log4jLogFileRetriever(), apiClient, agentId, confMigrater, upgradeFile,
                agentControl, AgentVersion.getInstance(), properties, commandStateMachineService);

        AgentWebSocketFrameHandlerFactory agentWebSocketFrameHandlerFactory = new AgentWebSocketFrameHandlerFactory(commPool,
            webSocketFrameFactory, agentMessageHandlerFactory, new WebSocketConfigTestVerifyIdLookup());

        WebSocketClientHandlerFactory webSocketClientHandlerFactory = new WebSocketClientHandlerFactory(agentIpLookup,
            agentWebSocketFrameHandlerFactory);
        // verifyServerIdentity becomes each pin handler's verifyHostName, tying host-name checks
        // to the trust-manager choice above.
        AgentPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory = new AgentPublicKeyPinHandlerFactory(
                pinDirectory, publicKeyPinHelperFactory, verifyServerIdentity);
        // Combines the TLS context with the pin handler factory for each new channel.
        WebSocketInitializerFactory webSocketInitializerFactory =
            new WebSocketInitializerFactory(sslContext, agentPublicKeyPinHandlerFactory);
        // Channels run on the shared event loop group; send and receive helpers use the same
        // serializer.
        ClientChannelFactory clientChannelFactory =
            new ClientChannelFactory(group,
                                     webSocketClientHandlerFactory,
                                     webSocketInitializerFactory,
                                     new SendHelperFactory(serializer),
                                     new RecvHelperFactory(serializer));

        AgentWSClient client = new AgentWSClient(agentId,
                                                 clientChannelFactory,
                                                 serverConnectionInfo,
                                                 reconnectTimerPool,
                                                 commPool,
                                                 commandStateMachineService,
                                                 apiClient,
                                                 recoveryDirectory);
        // Must run before the client is returned: until this call the MessageApiClient given to
        // InternalCommandFactory has no agent message service to send through.
        messageApiClient.setAgentMessageService(client.asAgentMessageService());
        return client;
    }

    /**
     * Builds a throwaway SSLEngine only to read its enabled protocols and ciphers; the ciphers are
     * sorted so log lines compare cleanly, and the key is identified by a hex SHA-256 fingerprint.
     */
    private void logSslConfig(String mode, SslContext context, CertificateKeyPair keypair) {
        SSLEngine engine = context.newEngine(ByteBufAllocator.DEFAULT);
        String[] ciphers = engine.getEnabledCipherSuites();
        Arrays.sort(ciphers);
        log.info(String.format("Web Agent Communication %s SSL config: protocols=%s ciphers=%s principal=%s pubkeyfp=%s",
                mode, Arrays.toString(engine.getEnabledProtocols()), Arrays.toString(ciphers),
                keypair.getSubjectPrincipal().getName(),
                FingerPrinter.hexSHA256().fingerprint(keypair.getPublicKey())));
    }
}
