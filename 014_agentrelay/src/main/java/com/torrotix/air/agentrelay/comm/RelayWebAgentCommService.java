/*
 * Sets up and starts the relay's WebSocket link to the server from AgentRelayProperties. The
 * constructor does the work in order: it derives the relay id and opens the keystore. It makes
 * sure a certificate and private key exist for this relay and opens the pinned server public key
 * directory. It then picks a trust manager factory from config, builds a RelayWSClientFactory with
 * its pools and limits, and creates the client with the relay's key pair. start only starts that
 * client, and failures surface as an unchecked exception.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.agentrelay.AgentRelayProperties;
import com.torrotix.air.agentrelay.Service;
import com.torrotix.air.agentrelay.WebAgentCommConfig;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.Executors;

import javax.net.ssl.TrustManagerFactory;

public class RelayWebAgentCommService implements Service {

    private final RelayWSClient client;

    public RelayWebAgentCommService(AgentRelayProperties relayProps) throws GeneralSecurityException, IOException {
        RelayId relayId = new RelayId(relayProps.getJmsEndpointId());

        WebAgentCommConfig config = relayProps.getWebAgentCommConfig();
        // The keystore password is kept encrypted in config and is decrypted just before the store
        // is opened.
        CertificateStore certStore = new CertificateStore(config.getKeystoreType(),
                config.getKeystoreFile(), CryptStringUtil.decrypt(config.getKeystorePasswordCrypt()),
                "ucd-agentRelay");
        // Must run before the key pair lookup in the factory call below, so that on a first run
        // the lookup finds the freshly generated identity instead of nothing.
        prepareCertificateStore(certStore, relayId);
        PublicKeyMultiPinDirectory pinDir = new PublicKeyMultiPinDirectory(getPinDirectoryPath(relayProps).toPath(), false);

        RelayFeatures features = new RelayFeatures();
        features.addFeature("comm-2017");

        // Pools: a cached pool for communication work, a single-thread scheduled pool for
        // reconnect timing, and a two-thread NIO event loop group for Netty I/O.
        RelayWSClientFactory wsClientFactory = new RelayWSClientFactory(
                Executors.newCachedThreadPool(new DaemonThreadFactory("ws-comm-pool")),
                Executors.newScheduledThreadPool(1, new DaemonThreadFactory("reconnect-timer-pool")),
                new ServerConnectionInfo(config.getServerURIs(), Collections.emptyList()),
                new PlatformHelper(),
                new NioEventLoopGroup(2, new DaemonThreadFactory("netty-pool")),
                100, // max HTTP client connections
                20, // max HTTP connections per route
                relayProps.getRelayHttpProxyPort(),
                features,
                getTrustManagerFactory(config));

        // The key pair is looked up with the same suffix that prepareCertificateStore used, so
        // both steps address the same keystore entry.
        this.client = wsClientFactory.create(relayId, relayProps.getRelayName(), relayProps.getVersion(), relayProps.getRelayHome(),
                certStore.getCertificateKeyPair(getUniqueEndpointIdSuffix(relayId)), pinDir, config.isPublicKeyPinCheckEnabled());
    }

    @Override
    public void start() {
        try {
            // Checked and unchecked failures alike are wrapped in one RuntimeException, so callers
            // only need to handle a single type.
            this.client.start();
        }
        catch (Exception e) {
            // we're stopping execution altogether if we cannot start the web agent comm
            throw new RuntimeException("web agent comm service failed", e);
        }
    }

    @Override
    public void stop() {
    }

    /**
     * Handles three cases for the suffix entry. If a key pair exists, nothing happens. If a
     * certificate exists without its private key, it throws, naming the alias and the absolute,
     * normalized keystore path. If neither exists, a self-signed certificate is generated.
     */
    private void prepareCertificateStore(CertificateStore certificateStore, RelayId relayId) throws GeneralSecurityException, IOException {
        String uniqueEndpointIdSuffix = getUniqueEndpointIdSuffix(relayId);
        CertificateKeyPair keyPair = certificateStore.getCertificateKeyPair(uniqueEndpointIdSuffix);
        if (keyPair == null) {
            X509Certificate cert = certificateStore.getCertificate(uniqueEndpointIdSuffix);
            if (cert != null)
                throw new RuntimeException(String.format(
                        "keystore unusable: identity certificate present but private key is not: alias=[%s] keystore=[%s]",
                        certificateStore.getCertificateAlias(), certificateStore.getFile().toPath().toAbsolutePath().normalize()));

            // no identity yet, so create one
            certificateStore.generateSelfSignedCertificate(uniqueEndpointIdSuffix);
        }
    }

    /**
     * Example: the id "abc-def-1" yields "def-1". When there is no '-', indexOf returns -1 and
     * substring(0) returns the whole id.
     */
    private String getUniqueEndpointIdSuffix(RelayId relayId) {
        // the part of the relay id after the first '-' is used as the certificate suffix
        String id = relayId.getId();
        int i = id.indexOf('-');
        return id.substring(i + 1);
    }

    /**
     * Returns Netty's InsecureTrustManagerFactory singleton when server identity verification is
     * off. When type, file and password are all set, it returns a factory loaded from the
     * configured truststore; otherwise it returns null. RelayWSClientFactory compares against the
     * singleton by reference, so the insecure case must return exactly that instance.
     */
    private TrustManagerFactory getTrustManagerFactory(WebAgentCommConfig webAgentCommConfig) throws GeneralSecurityException, IOException {
        if (!webAgentCommConfig.isVerifyServerIdentityEnabled())
            return InsecureTrustManagerFactory.INSTANCE;

        String type = webAgentCommConfig.getTruststoreType();
        File file = webAgentCommConfig.getTruststoreFile();
        String password = CryptStringUtil.decrypt(webAgentCommConfig.getTruststorePasswordCrypt());

        if (type != null && file != null && password != null) {
            // Uses the platform's default trust algorithm and trusts the certificates in the
            // loaded truststore.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance(type);
            // try-with-resources closes the stream even when loading fails, for example on a wrong
            // password.
            try (InputStream in = IO.openInput(file)) {
                ks.load(in, password.toCharArray());
            }
            factory.init(ks);
            return factory;
        }

        return null;
    }

    private File getPinDirectoryPath(AgentRelayProperties relayProps) {
        return new File(new File(relayProps.getRelayHome(), "conf"), "pinned-server-public-keys");
    }
}
