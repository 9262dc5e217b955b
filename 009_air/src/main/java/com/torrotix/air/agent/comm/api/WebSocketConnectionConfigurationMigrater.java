/*
 * Tests, applies and reverts an agent's move to new server and relay addresses over WebSocket.
 * testConnection parses the given URIs into a config, builds every server-by-proxy pairing, and
 * asks one API client to validate each pairing in turn, closing the client afterwards. Migrate and
 * revert pass straight through to the agent control. The API client comes from an
 * ApiClientCreator; by default that creator loads or creates the agent's certificate from the
 * keystore, finds the pinned-key directory under AGENT_HOME, and applies the identity-verification
 * and pinning flags given at construction.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.apps.agentcontrol.ConnectionConfigurationMigrater;
import com.torrotix.air.devilfish.apps.agentcontrol.MigratableAgentControl;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public class WebSocketConnectionConfigurationMigrater
        implements ConnectionConfigurationMigrater {
    private static final Logger log = Logger.getLogger(WebSocketConnectionConfigurationMigrater.class);
    
    /**
     * Seam for building the ApiClient used by testConnection, so the package-private constructor
     * can supply a different one.
     */
    interface ApiClientCreator {
        ApiClient create();
    }
    
    /**
     * Seam around WebAgentCommConfig construction, so the URI parsing in testConnection can be
     * replaced through the package-private constructor.
     */
    static class ConfigFactory {
        WebAgentCommConfig create(Properties props) {
            return new WebAgentCommConfig(props);
        }
    }
    
    private final ApiClientCreator apiClientCreator;
    private final ConfigFactory configFactory;
    private final AgentId agentId;
    private final MigratableAgentControl agentControl;
    private final String keystorePath;
    private final String keystorePasswordCrypt;
    private final boolean verifyServerIdentity;
    private final boolean usePublicKeyPinning;
    
    public WebSocketConnectionConfigurationMigrater(
            AgentId agentId,
            MigratableAgentControl agentControl,
            String keystorePath,
            String keystorePasswordCrypt,
            boolean verifyServerIdentity,
            boolean usePublicKeyPinning) {
        // Passes null for the creator, which the full constructor turns into an
        // ApiClientCreatorImpl bound to this instance.
        this(null,
                new ConfigFactory(),
                agentId,
                agentControl,
                keystorePath,
                keystorePasswordCrypt,
                verifyServerIdentity,
                usePublicKeyPinning);
    }
    
    WebSocketConnectionConfigurationMigrater(
            ApiClientCreator apiClientCreator,
            ConfigFactory configFactory,
            AgentId agentId,
            MigratableAgentControl agentControl,
            String keystorePath,
            String keystorePasswordCrypt,
            boolean verifyServerIdentity,
            boolean usePublicKeyPinning) {
        // A null creator falls back to the inner ApiClientCreatorImpl, which reads this instance's
        // keystore fields and flags only when create is called, not here.
        if (apiClientCreator == null) {
            apiClientCreator = new ApiClientCreatorImpl();
        }
        
        // Every other reference must be non-null; the two boolean flags need no check.
        Objects.requireNonNull(configFactory);
        Objects.requireNonNull(agentId);
        Objects.requireNonNull(agentControl);
        Objects.requireNonNull(keystorePath);
        Objects.requireNonNull(keystorePasswordCrypt);
        
        this.apiClientCreator = apiClientCreator;
        this.configFactory = configFactory;
        this.agentId = agentId;
        this.agentControl = agentControl;
        this.keystorePath = keystorePath;
        this.keystorePasswordCrypt = keystorePasswordCrypt;
        this.verifyServerIdentity = verifyServerIdentity;
        this.usePublicKeyPinning = usePublicKeyPinning;
    }
    
    @Override
    public void testConnection(String initialServerUri, String initialRelayUri,
            String verifyId) throws Exception {
        Properties props = new Properties();
        props.put("agentcomm.server.uri", initialServerUri);
        props.put("agentcomm.proxy.uri", initialRelayUri);
        WebAgentCommConfig config = configFactory.create(props);
        List<URI> serverURIs = config.getServerURIs();
        // Copied into a mutable list because a single null entry may be added below.
        List<ProxyAddress> proxyAddresses = new ArrayList<>(config.getProxyAddresses());
        // With no proxies configured, one null proxy stands for a direct connection, so each
        // server URI still yields a path; for example, 2 server URIs and no proxy give 2 paths,
        // while 2 servers and 3 proxies give 6.
        if (proxyAddresses.isEmpty()) {
            proxyAddresses.add(null);
        }
        
        List<ServerConnectionPath> paths = new ArrayList<>();
        for (URI serverUri : serverURIs) {
            for (ProxyAddress proxyAddress : proxyAddresses) {
                paths.add(new ServerConnectionPath(serverUri, proxyAddress));
            }
        }
        
        // One client is created before the loop and reused for every path, so a
        // certificate-loading RuntimeException from creation surfaces before any path is tried.
        ApiClient apiClient = apiClientCreator.create();
        try {
            for (ServerConnectionPath p : paths) {
                log.info(String.format("Testing connection: server=%s proxy=%s",
                        p.getWebSocketURI(),
                        p.getProxy()));
                
                if (apiClient == null) {
                    apiClient = apiClientCreator.create();
                }

                // A failure thrown here ends the loop, so later paths are not tested and the
                // exception reaches the caller after the client is closed.
                apiClient.validateAgentConnectionPath(agentId, p, verifyId);
            }
        } finally {
            // Closing in finally releases the client whether validation succeeded or threw.
            apiClient.close();
        }
    }
    
    @Override
    public void migrateConnectionConfiguration(String serverUri,
            String relayUri) throws Exception {
        // Migration and revert are delegated unchanged to the agent control; this class adds no
        // checks of its own.
        agentControl.migrateCommunicationConfiguration(serverUri, relayUri);
    }
    
    @Override
    public void revertConnectionConfiguration() throws Exception {
        agentControl.revertConnectionConfiguration();
    }
    
    private PublicKeyPinDirectory getPublicKeyPinDirectory() {
        // The pin directory is rebuilt from the AGENT_HOME environment variable on each call as
        // <AGENT_HOME>/conf/agent/pinned-server-public-keys, made absolute.
        String val = System.getenv("AGENT_HOME");
        File agentHome = new File(val).getAbsoluteFile();
        File pinDirectory = new File(new File(new File(agentHome, "conf"), "agent"), "pinned-server-public-keys");
        return new PublicKeyPinDirectory(pinDirectory);
    }
    
    /**
     * Opens the keystore with the decrypted password, makes sure the agent's endpoint id has a
     * certificate by generating a self-signed one when it is absent, then returns that
     * certificate's key pair; each stage wraps its failure in a RuntimeException with its own
     * message.
     */
    private CertificateKeyPair getCertificateKeyPair() {
        File certStoreFile = new File (keystorePath);
        CertificateStore certificateStore;
        try {
            certificateStore = new CertificateStore(certStoreFile, CryptStringUtil.decrypt(keystorePasswordCrypt));
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("Cannot access certificate store", e);
        }
        
        try {
            X509Certificate cert = certificateStore.getCertificate(agentId.getEndpointId());
            // A missing certificate is generated on first use, so later calls find and reuse it.
            if (cert == null) {
                certificateStore.generateSelfSignedCertificate(agentId.getEndpointId());
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Cannot retrieve or generate certificate", e);
        }
        
        try {
            CertificateKeyPair keyPair = certificateStore.getCertificateKeyPair(agentId.getEndpointId());
            return keyPair;
        }
        catch (Exception e) {
            throw new RuntimeException("unable to get certificate key pair from keystore", e);
        }
    }
    
    /**
     * Non-static so it can read the enclosing instance's keystore settings, agent control and
     * flags.
     */
    class ApiClientCreatorImpl implements ApiClientCreator {
        @Override
        public ApiClient create() {
            CertificateKeyPair keyPair = getCertificateKeyPair();
            PublicKeyPinDirectory publicKeyPinDirectory = getPublicKeyPinDirectory();
            
            // Null is passed on when identity verification is on; when it is off, Netty's insecure
            // factory accepts any server certificate.
            TrustManagerFactory trustManagerFactory = null;
            if (!verifyServerIdentity) {
                trustManagerFactory = InsecureTrustManagerFactory.INSTANCE;
            }
            
            // Placeholder connection info; its server URI is not meant to be used.
            ServerConnectionInfo ignoredInfo = new ServerConnectionInfo(
                    Collections.singletonList(URI.create("wss://ignored.example.org:7919")),
                    Collections.emptyList());
            // The server and proxy actually tested come from the ServerConnectionPath handed to
            // validateAgentConnectionPath in testConnection.
            return new ApiClientFactory().create(
                    agentControl,
                    ignoredInfo,
                    keyPair,
                    publicKeyPinDirectory,
                    usePublicKeyPinning,
                    trustManagerFactory,
                    2,
                    2);
        }
    }
}
