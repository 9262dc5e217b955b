/*
 * Collects settings through setters and turns them into a DefaultHttpClient of the older
 * httpclient API in one buildClient call. The fields are plain and mutable, so each call reads
 * whatever was set last and can be made again for another client. A pooling connection manager
 * carries the scheme registry, and the optional preemptive interceptor works with the credentials
 * stored on the same client.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.security.GeneralSecurityException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds clients of the older httpclient API ({@link DefaultHttpClient}) with Basic
 * credentials, optionally sent preemptively, a timeout and optional trust of any certificate.
 */
@SuppressWarnings("deprecation")
public class HttpClientBuilder {

    private String username;
    private String password;
    private boolean preemptiveAuthentication;
    private boolean trustAllCerts;
    private int timeoutMillis;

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
     * @param trustAllCerts true to accept any server certificate and host name
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * @param timeoutMillis connect and socket read timeout
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public DefaultHttpClient buildClient() {
        HttpParams params = new BasicHttpParams();
        // A zero or negative timeout leaves the library defaults untouched, while 5000 sets both
        // the connect and the read timeout to five seconds.
        if (timeoutMillis > 0) {
            HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
            HttpConnectionParams.setSoTimeout(params, timeoutMillis);
        }
        SchemeRegistry registry = SchemeRegistryFactory.createDefault();
        // Registering "https" again on the default registry replaces its port-443 scheme with one
        // whose socket factory accepts any certificate and host name.
        if (trustAllCerts) {
            try {
                registry.register(new Scheme("https", 443, new SSLSocketFactory(
                        TrustAllStrategy.INSTANCE, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)));
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot create the SSL socket factory: " + e, e);
            }
        }
        DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(registry), params);
        // Credentials are stored only when a user name is set; a null password is passed on as it
        // is, and AuthScope.ANY offers them to every host.
        if (username != null) {
            client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(username, password));
        }
        if (preemptiveAuthentication) {
            // Index 0 puts this interceptor ahead of the client's other request interceptors.
            client.addRequestInterceptor(new PreemptiveAuthInterceptor(), 0);
        }
        return client;
    }
}
