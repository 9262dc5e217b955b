/*
 * Reads agent communication settings from a Properties object and turns them into what a secure
 * WebSocket connection needs: agent id, server and proxy endpoints, trust manager factory, client
 * certificate key pair and pin directory. The server and proxy settings share one shape. A value
 * wrapped in the random URL scheme recognized by WebSocketUriHelper is a comma-separated list, and
 * any other value is a single URL. Each URL passes through createURI, which requires the expected
 * scheme, a host, an explicit port and an empty path. Each getter re-reads props on every call,
 * and bad settings raise WebAgentCommConfigException.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.comm.WebSocketUriHelper;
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
import java.util.Objects;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;

public class WebAgentCommConfig {

    private final AgentPathHelper agentPathHelper;
    private final Properties props;
    private final WebSocketUriHelper uriHelper = new WebSocketUriHelper();

    public WebAgentCommConfig(AgentPathHelper agentPathHelper, Properties props) {
        this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
        this.props = Objects.requireNonNull(props);
    }

    public AgentId getAgentId() {
        // The property is required: when it is absent, getProperty returns null and trim() throws
        // a NullPointerException.
        return new AgentId(props.getProperty("locked/agent.id").trim());
    }

    public boolean isVerifyServerIdentityEnabled() {
        // Defaults to false, and parseBoolean treats any text other than a case-insensitive "true"
        // as false, so a typo disables verification.
        return Boolean.parseBoolean(props.getProperty("verify.server.identity", "false").trim());
    }

    public boolean isPublicKeyPinCheckEnabled() {
        return Boolean.parseBoolean(props.getProperty("agentcomm.publicKeyPinCheck.enabled", "true").trim());
    }

    /**
     * Either returns at least one wss URI or throws. Unlike the proxy setting, a missing or blank
     * value is an error here.
     */
    public List<URI> getServerURIs() {
        String baseMessage = "invalid server URL: agentcomm.server.uri";
        List<URI> uris = new ArrayList<>();

        String setting = props.getProperty("agentcomm.server.uri");
        if (setting == null || (setting = setting.trim()).isEmpty()) {
            throw new WebAgentCommConfigException(baseMessage + ": blank or undefined");
        }

        // a random URL scheme marks a comma-separated list of URLs,
        // otherwise the setting is a single URL
        String uriList = uriHelper.stripRandomURLScheme(setting, baseMessage);
        if (uriHelper.isRandomURLScheme(setting)) {
            uriList = uriList.trim();
            if (uriList.isEmpty()) {
                throw new WebAgentCommConfigException(baseMessage + ": URL list empty: " + setting);
            }

            // The -1 limit keeps trailing empty strings, so "a,b," or "a,,b" reaches the
            // blank-element check instead of dropping elements silently.
            for (String u : uriList.split(",", -1)) {
                u = u.trim();
                if (u.isEmpty()) {
                    throw new WebAgentCommConfigException(baseMessage + ": URL element blank: " + setting);
                }

                // Every server element must use the wss scheme, whether it comes from a list or a
                // single value.
                URI uri = createURI(u, baseMessage, "wss");
                uris.add(uri);
            }
        }
        else {
            URI uri = createURI(setting, baseMessage, "wss");
            uris.add(uri);
        }

        if (uris.isEmpty()) {
            throw new WebAgentCommConfigException(baseMessage + ": URL list empty: " + setting);
        }
        return uris;
    }

    public File getKeystoreFile() {
        return new File(props.getProperty("locked/agent.keystore").trim());
    }

    public String getKeystorePasswordCrypt() {
        // Returns the stored encrypted form; the callers below pass it through
        // CryptStringUtil.decrypt before using it as a password.
        return props.getProperty("locked/agent.keystore.pwd", "changeit").trim();
    }

    public File getTruststoreFile() {
        String path = props.getProperty("agentcomm.truststore");
        // A missing or blank setting yields null, which makes getTrustManagerFactory return null
        // when verification is on.
        if (path == null || (path = path.trim()).length() == 0) {
            return null;
        }

        return new File(path);
    }

    public String getTruststoreType() {
        return props.getProperty("agentcomm.truststore.type", "JKS").trim();
    }

    public String getTruststorePasswordCrypt() {
        return props.getProperty("agentcomm.truststore.password", "changeit").trim();
    }

    // either a single proxy address or a list of proxy addresses may be configured
    public List<ProxyAddress> getProxyAddresses() {
        String baseMessage = "invalid proxy URL: agentcomm.proxy.uri";
        List<ProxyAddress> addresses = new ArrayList<>();

        String setting = props.getProperty("agentcomm.proxy.uri");
        // A missing or blank proxy setting is valid and means no proxies, which getConnectionPaths
        // turns into a null proxy.
        if (setting == null || (setting = setting.trim()).isEmpty()) {
            return Collections.emptyList();
        }

        // a random URL scheme marks a comma-separated list of URLs,
        // otherwise the setting is a single URL
        String addressList = uriHelper.stripRandomURLScheme(setting, baseMessage);
        if (uriHelper.isRandomURLScheme(setting)) {
            addressList = addressList.trim();
            if (addressList.isEmpty()) {
                throw new WebAgentCommConfigException(baseMessage + ": URL list empty: " + setting);
            }

            for (String a : addressList.split(",", -1)) {
                a = a.trim();
                if (a.isEmpty()) {
                    throw new WebAgentCommConfigException(baseMessage + ": URL element blank: " + setting);
                }

                // Proxies must use http. Only the host and port are kept, and createUnresolved
                // builds the address without a DNS lookup.
                URI uri = createURI(a, baseMessage, "http");
                String host = uri.getHost();
                int port = uri.getPort();
                addresses.add(new ProxyAddress(InetSocketAddress.createUnresolved(host, port)));
            }
        }
        else {
            URI uri = createURI(setting, baseMessage, "http");
            String host = uri.getHost();
            int port = uri.getPort();
            addresses.add(new ProxyAddress(InetSocketAddress.createUnresolved(host, port)));
        }

        if (addresses.isEmpty()) {
            throw new WebAgentCommConfigException(baseMessage + ": URL list empty: " + setting);
        }

        return addresses;
    }

    private URI createURI(String uriText, String baseMessage, String supportedScheme) {

        try {
            uriText = uriText.trim();
            URI uri;
            while (true) {
                if (uriText.isEmpty()) {
                    throw new WebAgentCommConfigException(baseMessage + ": empty URL: " + uriText);
                }

                uri = new URI(uriText);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                int port = uri.getPort();
                String path = uri.getPath();

                if (scheme == null) {
                    throw new WebAgentCommConfigException(baseMessage + ": missing scheme: " + uriText);
                }

                if (!scheme.equalsIgnoreCase(supportedScheme)) {
                    throw new WebAgentCommConfigException(baseMessage + ": only '" + supportedScheme + "' scheme supported: " + uriText);
                }

                if (host == null) {
                    throw new WebAgentCommConfigException(baseMessage + ": invalid host: " + uriText);
                }

                // URI.getPort returns -1 when no port is written, so the scheme's default port is
                // never assumed.
                if (port == -1) {
                    throw new WebAgentCommConfigException(baseMessage + ": explicit port required: " + uriText);
                }

                // Accepts ports 1 through 65535; for example, port 0 or 70000 is rejected.
                if (port < 1 || port >= 65536) {
                    throw new WebAgentCommConfigException(baseMessage + ": invalid port: " + uriText);
                }

                // only an empty path or "/" is supported
                if (path != null && !path.isEmpty() && !path.equals("/")) {
                    throw new WebAgentCommConfigException(baseMessage + ": path not supported: " + uriText);
                }

                // The loop ends once the text no longer ends with '/', and the URI parsed from
                // that final text is returned.
                if (path == null || !uriText.endsWith("/")) {
                    break;
                }

                // strip off the trailing '/' and retry
                uriText = uriText.substring(0, uriText.length() - 1);
            }

            return uri;
        }
        catch (URISyntaxException e) {
            // Syntax errors from java.net.URI are rewrapped, so callers only ever see
            // WebAgentCommConfigException.
            throw new WebAgentCommConfigException(baseMessage + ": invalid syntax: " + uriText, e);
        }
    }

    public TrustManagerFactory getTrustManagerFactory() throws GeneralSecurityException, IOException {
        // With verification off, Netty's InsecureTrustManagerFactory is returned, and it accepts
        // any server certificate. The truststore settings are then never read.
        if (!isVerifyServerIdentityEnabled())
            return InsecureTrustManagerFactory.INSTANCE;

        String type = getTruststoreType();
        File file = getTruststoreFile();
        String password = CryptStringUtil.decrypt(getTruststorePasswordCrypt());
        // Returns null unless the truststore type, file and decrypted password are all present.
        if (type != null && file != null && password != null) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance(type);
            try (InputStream in = IO.openInput(file)) {
                ks.load(in, password.toCharArray());
            }
            // The input stream is already closed at this point, because the KeyStore holds the
            // loaded entries in memory.
            factory.init(ks);
            return factory;
        }
        else {
            return null;
        }
    }

    public CertificateKeyPair getCertificateKeyPair() throws GeneralSecurityException, IOException {
        File certStoreFile = getKeystoreFile();
        String keystorePasswordCrypt = getKeystorePasswordCrypt();
        AgentId agentId = getAgentId();
        String endpointId = agentId.getEndpointId();
        // The keystore password is decrypted here, and the certificate alias is the endpoint id
        // derived from the agent id.
        CertificateStore certificateStore = new CertificateStore(certStoreFile, CryptStringUtil.decrypt(keystorePasswordCrypt));
        X509Certificate cert = certificateStore.getCertificate(endpointId);
        if (cert == null)
            certificateStore.generateSelfSignedCertificate(endpointId);
        return certificateStore.getCertificateKeyPair(endpointId);
    }

    public List<ServerConnectionPath> getConnectionPaths() {
        // The proxy list is copied because getProxyAddresses may return the immutable
        // Collections.emptyList, and the null placeholder has to be added.
        List<ProxyAddress> proxyAddresses = new ArrayList<>(getProxyAddresses());
        if (proxyAddresses.isEmpty())
            proxyAddresses.add(null);

        List<ServerConnectionPath> paths = new ArrayList<>();
        // Builds the cross product in server-major order. For example, 2 servers and 3 proxies
        // give 6 paths: both servers with proxy 1, 2 and 3 in turn. Both settings are parsed on
        // every call, so invalid values throw here.
        for (URI serverUri : getServerURIs()) {
            for (ProxyAddress proxyAddress : proxyAddresses) {
                paths.add(new ServerConnectionPath(serverUri, proxyAddress));
            }
        }

        return paths;
    }

    public PublicKeyPinDirectory getPublicKeyPinDirectory() {
        // A new directory object is built on each call from the pinned server public keys path.
        return new PublicKeyPinDirectory(agentPathHelper.getPinnedServerPublicKeysDirectory().toFile());
    }

}
