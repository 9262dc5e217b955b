package com.torrotix.air.agent;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.comm.WebSocketUriHelper;
import com.torrotix.air.agentrelay.WebAgentCommConfigException;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;

/**
 * Provides configuration values from the agent properties.
 */
public class WebAgentCommConfig {

    /**
     * Support for URI location normalization.
     */
    private final WebSocketUriHelper uriHelper = new WebSocketUriHelper();

    /**
     * Agent properties data.
     */
    private final Properties props;

    /**
     * Agent directory navigation help.
     */
    private final AgentPathHelper agentPathHelper;


    /**
     * Create instance.
     *
     * @param agentPathHelper
     * helper class
     *
     * @param props
     * properties
     */
    public WebAgentCommConfig(
        AgentPathHelper agentPathHelper,
        Properties props) {

        this.agentPathHelper = requireNonNull(agentPathHelper);
        this.props = requireNonNull(props);
    }

    /**
     * Gets the ID of this agent.
     *
     * @return the agent ID; not null; not blank
     */
    public AgentId getAgentId() {
        return new AgentId(props.getProperty("locked/agent.id").trim());
    }

    /**
     * Gets the server identity verification flag.
     *
     * @return whether verifying the server identity; defaults to disabled
     */
    public boolean isVerifyServerIdentityEnabled() {
        return Boolean.parseBoolean(
            props.getProperty("verify.server.identity", "false").trim());
    }

    /**
     * Gets a flag indicating whether public key pins used when verifying peers.
     *
     * @return whether public key pins are used; defaults to enabled
     */
    public boolean isPublicKeyPinCheckEnabled() {
        return Boolean.parseBoolean(
            props.getProperty(
                "agentcomm.publicKeyPinCheck.enabled", "true").trim());
    }

    /**
     * Gets the server address value.
     *
     * @return the server address or list; not null; not blank
     *
     * @throws WebAgentCommConfigException
     * on invalid or missing property value
     */
    public List<URI> getServerURIs() {
        final String baseMessage = "invalid server URL: agentcomm.server.uri";

        List<URI> uris = new ArrayList<>();

        String setting = props.getProperty("agentcomm.server.uri");

        if (setting == null || (setting = setting.trim()).isEmpty()) {
            throw new WebAgentCommConfigException(baseMessage + ": blank or undefined");
        }
        else {
            String uriList = uriHelper.stripRandomURLScheme(
                setting, baseMessage);

            if (uriHelper.isRandomURLScheme(setting)) {
                uriList = uriList.trim();

                if (uriList.isEmpty()) {
                    throw new WebAgentCommConfigException(
                        baseMessage + ": URL list empty: " + setting);
                }
                else {
                    for (String u : uriList.split(",", -1)) {
                        u = u.trim();

                        if (u.isEmpty()) {
                            throw new WebAgentCommConfigException(
                                baseMessage + ": URL element blank: " + setting);
                        }
                        else {
                            final URI uri = createURI(u, baseMessage, "wss");
                            uris.add(uri);
                        }
                    }
                }
            }
            else {
                final URI uri = createURI(setting, baseMessage, "wss");
                uris.add(uri);
            }

            if (uris.isEmpty()) {
                throw new WebAgentCommConfigException(
                    baseMessage + ": URL list empty: " + setting);
            }

            return uris;
        }
    }

    /**
     * Gets the agent's key storage file.
     *
     * @return the file; not null
     */
    public File getKeystoreFile() {
        return new File(props.getProperty("locked/agent.keystore").trim());
    }

    /**
     * Gets the agent's key store password crypt, or a default insecure value.
     *
     * @return the password's crypted value; not null
     */
    public String getKeystorePasswordCrypt() {
        return props.getProperty("locked/agent.keystore.pwd", "changeit").trim();
    }

    /**
     * Gets the truststore file, if defined.
     *
     * @return the file, or null if not defined
     */
    public File getTruststoreFile() {
        String path = props.getProperty("agentcomm.truststore");

        if (path != null && (path = path.trim()).length() != 0) {
            return new File(path);
        }
        else {
            return null;
        }
    }

    /**
     * Gets the truststore type.
     *
     * @return the type; not null
     */
    public String getTruststoreType() {
        return props.getProperty("agentcomm.truststore.type", "JKS").trim();
    }

    /**
     * Gets the truststore password crypt, or a default insecure value.
     *
     * @return the password's crypted value; not null
     */
    public String getTruststorePasswordCrypt() {
        return props.getProperty(
            "agentcomm.truststore.password", "changeit").trim();
    }

    /**
     * Gets the HTTP proxy address, if any is defined.
     *
     * @return the list of proxy addresses or an empty list;
     * not null
     *
     * @throws WebAgentCommConfigException
     * on invalid property value
     */
    public List<ProxyAddress> getProxyAddresses() {
        final String baseMessage = "invalid proxy URL: agentcomm.proxy.uri";

        List<ProxyAddress> addresses = new ArrayList<>();

        String setting = props.getProperty("agentcomm.proxy.uri");

        if (setting == null || (setting = setting.trim()).isEmpty()) {
            // not defined in properties
            return Collections.emptyList();
        }
        else {
            String addressList = uriHelper.stripRandomURLScheme(
                setting, baseMessage);

            if (uriHelper.isRandomURLScheme(setting)) {
                addressList = addressList.trim();

                if (addressList.isEmpty()) {
                    throw new WebAgentCommConfigException(
                        baseMessage + ": URL list empty: " + setting);
                }
                else {
                    for (String address : addressList.split(",", -1)) {
                        address = address.trim();

                        if (address.isEmpty()) {
                            throw new WebAgentCommConfigException(
                                baseMessage + ": URL element blank: " + setting);
                        }
                        else {
                            final URI uri = createURI(address, baseMessage, "http");
                            final String host = uri.getHost();
                            final int port = uri.getPort();

                            addresses.add(
                                new ProxyAddress(
                                    InetSocketAddress.createUnresolved(host, port)));
                        }
                    }
                }
            }
            else {
                final URI uri = createURI(setting, baseMessage, "http");
                final String host = uri.getHost();
                final int port = uri.getPort();

                addresses.add(
                    new ProxyAddress(
                        InetSocketAddress.createUnresolved(host, port)));
            }

            if (addresses.isEmpty()) {
                throw new WebAgentCommConfigException(
                    baseMessage + ": URL list empty: " + setting);
            }

            return addresses;
        }
    }

    private URI createURI(
        String uriText,
        final String baseMessage,
        final String supportedScheme) {

        try {
            uriText = uriText.trim();

            URI uri;

            for (;;) {
                if (uriText.isEmpty()) {
                    throw new WebAgentCommConfigException(
                        baseMessage + ": empty URL: " + uriText);
                }

                uri = new URI(uriText);

                final String scheme = uri.getScheme();
                final String host = uri.getHost();
                final int port = uri.getPort();
                final String path = uri.getPath();

                if (scheme == null) {
                    throw new WebAgentCommConfigException(
                        baseMessage + ": missing scheme: " + uriText);
                }
                else if (!scheme.equalsIgnoreCase(supportedScheme)) {
                    throw new WebAgentCommConfigException(
                        baseMessage + ": only '" + supportedScheme
                            + "' scheme supported: " + uriText);
                }
                else if (host == null) {
                    throw new WebAgentCommConfigException(
                        baseMessage + ": invalid host: " + uriText);
                }
                else if (port == -1) {
                    throw new WebAgentCommConfigException(
                        baseMessage + ": explicit port required: " + uriText);
                }
                else if (port < 1 || port >= 65536) {
                    throw new WebAgentCommConfigException(
                        baseMessage + ": invalid port: " + uriText);
                }
                else if (port < 1 || port >= 65536) {
                    throw new WebAgentCommConfigException(
                        baseMessage + ": invalid port: " + uriText);
                }
                else if (path != null && !path.isEmpty() && !path.equals("/")) {
                    throw new WebAgentCommConfigException(
                        baseMessage + ": path not supported: " + uriText);
                }
                else {
                    // strip a trailing slash and validate again
                    if (path != null && uriText.endsWith("/")) {
                        uriText = uriText.substring(0, uriText.length() - 1);
                        continue;
                    }
                    else {
                        break;
                    }
                }
            }

            return uri;
        }
        catch (URISyntaxException e) {
            throw new WebAgentCommConfigException(
                baseMessage + ": invalid syntax: " + uriText, e);
        }
    }

    /**
     * Creates an X509 trust manager factory.
     *
     * @return the trust manager factory; an insecure one if not enabled to
     * verify identity, or null if no truststore is configured
     *
     * @throws GeneralSecurityException
     * on security system failure
     *
     * @throws IOException
     * if the truststore file can't be read
     */
    public TrustManagerFactory getTrustManagerFactory() throws GeneralSecurityException, IOException {
        // verification disabled
        if (!isVerifyServerIdentityEnabled()) {
            return InsecureTrustManagerFactory.INSTANCE;
        }

        // verification enabled
        final String type = getTruststoreType();
        final File file = getTruststoreFile();
        final String password = CryptStringUtil.decrypt(getTruststorePasswordCrypt());

        if (type != null && file != null && password != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());

            KeyStore ks = KeyStore.getInstance(type);
            try (InputStream in = IO.openInput(file)) {
                ks.load(in, password.toCharArray());
            }

            tmf.init(ks);

            return tmf;
        }
        else {
            return null;
        }
    }

    /**
     * Gets the certificate and key pair for this agent.
     *
     * @return the instance
     *
     * @throws GeneralSecurityException
     * on security system failure
     *
     * @throws IOException
     * if  the key store can't be read
     */
    public CertificateKeyPair getCertificateKeyPair()
        throws GeneralSecurityException, IOException {

        //
        // create a certificate for the agent if not already present
        //

        final File certStoreFile = getKeystoreFile();
        final String keystorePasswordCrypt = getKeystorePasswordCrypt();
        final AgentId agentId = getAgentId();

        final String endpointId = agentId.getEndpointId();
        final CertificateStore certificateStore =
            new CertificateStore(
                certStoreFile, CryptStringUtil.decrypt(keystorePasswordCrypt));

        final X509Certificate cert = certificateStore.getCertificate(endpointId);

        if (cert == null) {
            certificateStore.generateSelfSignedCertificate(endpointId);
        }

        //
        // return the keypair
        //
        return certificateStore.getCertificateKeyPair(endpointId);
    }

    /**
     * Gets the connection paths.
     * <p>
     * The result combines the server addresses and proxy addresses.
     * The server address list must not be empty. If the proxy addresses
     * list is empty, the resulting connection paths will contain
     * the server addresses paired with a null proxy address requesting
     * a direct connection.
     *
     * @return the address list; not null
     */
    public List<ServerConnectionPath> getConnectionPaths() {
        List<ProxyAddress> proxyAddresses = new ArrayList<>(getProxyAddresses());

        if (proxyAddresses.isEmpty()) {
            proxyAddresses.add(null);
        }

        final List<ServerConnectionPath> paths = new ArrayList<>();

        for (final URI serverUri : getServerURIs()) {
            for (final ProxyAddress proxyAddress : proxyAddresses) {
                paths.add(new ServerConnectionPath(serverUri, proxyAddress));
            }
        }

        return paths;
    }

    /**
     * Gets the pinned certificate public keys directory.
     *
     * @return the location; not null
     */
    public PublicKeyPinDirectory getPublicKeyPinDirectory() {
        return
            new PublicKeyPinDirectory(
                agentPathHelper.getPinnedServerPublicKeysDirectory().toFile());
    }
}
