/*
 * Turns the settings collected by its setters into a pooled CloseableHttpClient of httpclient 4.5.
 * buildClientPackage assembles the parts in a fixed order: an SSL context and hostname verifier, a
 * socket factory registry for http and https, a pooling connection manager, a default
 * RequestConfig, and then the client builder with credentials, proxy and the optional features. It
 * returns the client together with its manager and RequestConfig in an HttpClientPackage, and
 * buildClient takes the same path but keeps only the client.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Builds pooled httpclient 4.5 clients: TLS trust and client keys, proxy, Basic credentials
 * (optionally sent preemptively), timeouts and pool limits. Unset numbers keep the library
 * defaults.
 */
public class HttpClientBuilder2 {

    private boolean trustAllCerts;
    private TrustManager[] trustManagers;
    private KeyManager[] keyManagers;
    private HostnameVerifier hostnameVerifier;
    private int maxConns;
    private int maxConnsPerRoute;
    private long idleConnectionTimeout;
    private int timeoutMillis;
    private boolean automaticRetriesDisabled;
    private boolean disableCookies;
    private String username;
    private String password;
    private boolean preemptiveAuthentication;
    private String proxyHost;
    /**
     * A value of zero or below means no explicit port; it is passed to HttpHost as -1, so the
     * scheme's default port applies.
     */
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;

    /**
     * @param trustAllCerts true to accept any server certificate and, unless a hostname verifier
     * is set, any host name
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * @param trustManagers used when not trusting all; null for the JVM's default trust
     */
    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    public void setKeyManagers(KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    public void setMaxConns(int maxConns) {
        this.maxConns = maxConns;
    }

    public void setMaxConnsPerRoute(int maxConnsPerRoute) {
        this.maxConnsPerRoute = maxConnsPerRoute;
    }

    /**
     * @param idleConnectionTimeout milliseconds after which idle pooled connections are closed
     */
    public void setIdleConnectionTimeout(long idleConnectionTimeout) {
        this.idleConnectionTimeout = idleConnectionTimeout;
    }

    /**
     * @param timeoutMillis connect and socket read timeout
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setAutomaticRetriesDisabled(boolean automaticRetriesDisabled) {
        this.automaticRetriesDisabled = automaticRetriesDisabled;
    }

    public void setDisableCookies(boolean disableCookies) {
        this.disableCookies = disableCookies;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    /**
     * @param proxyHost null or empty for no proxy
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public CloseableHttpClient buildClient() {
        return buildClientPackage().getClient();
    }

    public HttpClientPackage buildClientPackage() {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // trustAllCerts wins over any trust managers that were set. When neither is set, init
            // receives null and uses the JVM's default trust, and the null random source leaves
            // that choice to the provider.
            TrustManager[] trust = trustAllCerts
                    ? new TrustManager[] {new TrustAllManager()}
                    : trustManagers;
            sslContext.init(keyManagers, trust, null);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the SSL context: " + e, e);
        }
        // An explicit verifier is used even when all certificates are trusted; without one,
        // trusting all also skips the host name check, and normal mode uses
        // DefaultHostnameVerifier.
        HostnameVerifier verifier = hostnameVerifier;
        if (verifier == null) {
            verifier = trustAllCerts ? NoopHostnameVerifier.INSTANCE : new DefaultHostnameVerifier();
        }
        // Only the http and https schemes are registered, so requests for other schemes have no
        // socket factory.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(sslContext, verifier))
                .build();

        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
        // Values of zero or below keep the manager's own pool limits; maxConns 50 with
        // maxConnsPerRoute 10, for example, lets at most ten of the fifty connections serve one
        // route.
        if (maxConns > 0) {
            manager.setMaxTotal(maxConns);
        }
        if (maxConnsPerRoute > 0) {
            manager.setDefaultMaxPerRoute(maxConnsPerRoute);
        }

        RequestConfig.Builder config = RequestConfig.custom();
        // One value bounds both connecting and waiting for data, so 3000 means three seconds for
        // each. The built RequestConfig is kept so the package can hand it out.
        if (timeoutMillis > 0) {
            config.setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis);
        }
        RequestConfig requestConfig = config.build();

        HttpClientBuilder builder = HttpClients.custom()
                .setConnectionManager(manager)
                .setDefaultRequestConfig(requestConfig);

        // A single provider is installed even when it stays empty. It may hold the target
        // credentials under AuthScope.ANY and, further down, proxy credentials scoped to the
        // proxy's host and port.
        CredentialsProvider credentials = new BasicCredentialsProvider();
        if (username != null) {
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        }
        // An empty host counts as no proxy, and in that case the proxy port, user and password are
        // ignored.
        if (proxyHost != null && proxyHost.length() > 0) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort > 0 ? proxyPort : -1);
            builder.setProxy(proxy);
            if (proxyUsername != null) {
                credentials.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(proxyUsername, proxyPassword));
            }
        }
        builder.setDefaultCredentialsProvider(credentials);

        // addInterceptorFirst runs this interceptor ahead of the builder's standard request
        // interceptors.
        if (preemptiveAuthentication) {
            builder.addInterceptorFirst(new PreemptiveAuthInterceptor());
        }
        // Eviction is set up only for a positive timeout; 60000, for example, closes connections
        // that have been idle for a minute.
        if (idleConnectionTimeout > 0) {
            builder.evictIdleConnections(idleConnectionTimeout, TimeUnit.MILLISECONDS);
        }
        if (automaticRetriesDisabled) {
            builder.disableAutomaticRetries();
        }
        if (disableCookies) {
            builder.disableCookieManagement();
        }
        // The manager and RequestConfig handed back are the same objects the client uses, so
        // changing the manager's limits affects the built client.
        return new HttpClientPackage(builder.build(), manager, requestConfig);
    }

    /**
     * Accepts every certificate chain.
     */
    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array names no preferred issuers.
            return new X509Certificate[0];
        }
    }
}
