/*
 * Builds the agent's ApiClient from two Apache HTTP clients that share the same trust settings.
 * The main client presents the agent certificate, checks the host through a pinning verifier and
 * has a pool sized by the caller. The second client has a two-connection pool and is used for
 * connectivity tests. Server identity checking depends only on whether the supplied trust manager
 * factory is Netty's InsecureTrustManagerFactory instance. The config-based overload just unpacks
 * WebAgentCommConfig and delegates.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.agent.comm.AgentTimeouts;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.api.PinningHostnameVerifier;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.impl.client.CloseableHttpClient;

public class ApiClientFactory {
    
    /**
     * Takes the certificate pair, pin directory, pin-check flag and trust manager factory from the
     * config and forwards them along with the pool sizes unchanged.
     */
    public ApiClient create(ServerConnectionInfo serverConnectionInfo, 
            WebAgentCommConfig config, int maxHttpConnections, int maxHttpConnectionsPerRoute) 
            throws GeneralSecurityException, IOException {
        return create(serverConnectionInfo, config.getCertificateKeyPair(), 
                config.getPublicKeyPinDirectory(), config.isPublicKeyPinCheckEnabled(), 
                config.getTrustManagerFactory(), maxHttpConnections, maxHttpConnectionsPerRoute);
    }
    
    
    /** 
     * Creates an apiClient for use in the agent.
     * 
     * Supports a null trustManagerFactory.
     * 
     * Supports an Insecure Trust Manager Factory, in which case ssl certificates and
     * the server identity are not validated.
     */
    public ApiClient create(ServerConnectionInfo serverConnectionInfo, 
            CertificateKeyPair certKeyPair, PublicKeyPinDirectory pinDirectory,
            boolean publicKeyPinCheckEnabled, TrustManagerFactory trustManagerFactory, 
            int maxHttpConnections, int maxHttpConnectionsPerRoute) {
        
        PublicKeyPinHelperFactory publicKeyPinHelperFactory = 
                new PublicKeyPinHelperFactory(publicKeyPinCheckEnabled);
        
        // With a null factory this array stays null and is passed as-is to both builders.
        TrustManager trustManagers[] = null;
        if (trustManagerFactory != null) {
            trustManagers = trustManagerFactory.getTrustManagers();
        }
        // This is an identity comparison against the singleton. A null factory or any other
        // factory gives true, so only the exact INSTANCE turns verification off.
        boolean verifyServerIdentity = trustManagerFactory
                != InsecureTrustManagerFactory.INSTANCE;
        
        // Stays null when verification is off. The test client then gets a null verifier, while
        // the main client's PinningHostnameVerifier wraps that null.
        HostnameVerifier verifier = null;
        
        if (verifyServerIdentity) {
            verifier = new DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault());
        }
        
        HttpClientBuilder2 clientBuilder = new HttpClientBuilder2();
        // Trust-all is the inverse of the identity flag, so the insecure factory both accepts any
        // certificate and skips DefaultHostnameVerifier.
        clientBuilder.setTrustAllCerts(!verifyServerIdentity);
        clientBuilder.setTrustManagers(trustManagers);
        clientBuilder.setMaxConns(maxHttpConnections);
        clientBuilder.setMaxConnsPerRoute(maxHttpConnectionsPerRoute);
        clientBuilder.setIdleConnectionTimeout(AgentTimeouts.getHTTPIdleConnectionMillis());
        // The cast narrows the timeout to int, so the configured value must fit in an int.
        clientBuilder.setTimeoutMillis((int) AgentTimeouts.getHTTPClientIOMillis());
        // Only the main client presents key managers. certKeyPair must be non-null or this call
        // throws.
        clientBuilder.setKeyManagers(certKeyPair.getKeyManagers());
        clientBuilder.setHostnameVerifier(new PinningHostnameVerifier(pinDirectory, verifier, 
                publicKeyPinHelperFactory));
        // Retries are disabled only on the main client; the test client keeps the builder's
        // default.
        clientBuilder.setAutomaticRetriesDisabled(true);
        
        CloseableHttpClient httpClient = clientBuilder.buildClient();
        
        // A fresh builder is used so that key managers, the pinning verifier and the retry flag do
        // not carry over to the test client.
        clientBuilder = new HttpClientBuilder2();
        clientBuilder.setTrustAllCerts(!verifyServerIdentity);
        clientBuilder.setTrustManagers(trustManagers);
        // Small connection pool for the connectivity test client
        clientBuilder.setMaxConns(2);
        clientBuilder.setMaxConnsPerRoute(2);
        clientBuilder.setIdleConnectionTimeout(AgentTimeouts.getHTTPIdleTestConnectionMillis());
        clientBuilder.setTimeoutMillis((int) AgentTimeouts.getHTTPClientIOMillis());
        clientBuilder.setHostnameVerifier(verifier);
        
        CloseableHttpClient testHttpClient = clientBuilder.buildClient();
    
        ProtocolSerializer serializer = new ProtocolSerializer();
        
        ApiClient apiClient = new ApiClient(serverConnectionInfo, httpClient, testHttpClient, 
                certKeyPair.getSubjectPrincipal(), serializer, new IOHelper());
        
        return apiClient;
    }
}
