/*
 * Builds an ApiClient backed by two Apache HTTP clients that share one trust decision. The
 * caller's trust manager factory decides whether server identity is checked. The main client then
 * gets the certificate pair's key managers, the given connection limits and a pinning hostname
 * verifier. A second client, capped at two connections and without key managers, gets only the
 * plain verifier. Both clients go to the ApiClient constructor, along with the pair's subject
 * principal and a fresh serializer and IO helper.
 */
package com.torrotix.air.agentrelay.comm.api;

import com.torrotix.air.agentrelay.comm.RelayTimeouts;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.api.PinningHostnameVerifier;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.impl.client.CloseableHttpClient;

public class ApiClientFactory {

    public ApiClient create(ServerConnectionInfo serverConnectionInfo,
            CertificateKeyPair certKeyPair,
            PublicKeyMultiPinDirectory pinDirectory,
            boolean publicKeyPinCheckEnabled,
            TrustManagerFactory trustManagerFactory,
            int maxHttpConnections,
            int maxHttpConnectionsPerRoute) {
        PublicKeyPinHelperFactory publicKeyPinHelperFactory = new PublicKeyPinHelperFactory(
                publicKeyPinCheckEnabled);

        // Stays null when no factory is given, and in that case both builders receive null trust
        // managers.
        TrustManager[] trustManagers = null;
        if (trustManagerFactory != null) {
            trustManagers = trustManagerFactory.getTrustManagers();
        }

        // Identity checks are switched off only when the exact shared InsecureTrustManagerFactory
        // instance is passed; a null factory or any other factory leaves verifyServerIdentity
        // true.
        boolean verifyServerIdentity = trustManagerFactory != InsecureTrustManagerFactory.INSTANCE;

        // Stays null when identity is not verified, so the test client gets a null verifier and
        // the pinning verifier wraps null.
        HostnameVerifier verifier = null;
        if (verifyServerIdentity) {
            verifier = new DefaultHostnameVerifier(
                    PublicSuffixMatcherLoader.getDefault());
        }

        HttpClientBuilder2 clientBuilder = new HttpClientBuilder2();
        clientBuilder.setTrustAllCerts(!verifyServerIdentity);
        clientBuilder.setTrustManagers(trustManagers);
        clientBuilder.setMaxConns(maxHttpConnections);
        clientBuilder.setMaxConnsPerRoute(maxHttpConnectionsPerRoute);
        clientBuilder.setIdleConnectionTimeout(RelayTimeouts
                .getHTTPIdleConnectionMillis());
        // The millisecond value is narrowed to int, so it must stay within Integer.MAX_VALUE to
        // keep its meaning; the test client below uses the same value.
        clientBuilder.setTimeoutMillis((int) RelayTimeouts
                .getHTTPClientIOMillis());
        clientBuilder.setKeyManagers(certKeyPair.getKeyManagers());
        // Combines the pin directory, the standard verifier and the pin helper factory built from
        // publicKeyPinCheckEnabled.
        clientBuilder.setHostnameVerifier(new PinningHostnameVerifier(
                pinDirectory,
                verifier,
                publicKeyPinHelperFactory));
        clientBuilder.setAutomaticRetriesDisabled(true);
        CloseableHttpClient httpClient = clientBuilder.buildClient();

        // A fresh builder keeps the main client's key managers, pinning verifier and disabled
        // retries from carrying over to the test client.
        clientBuilder = new HttpClientBuilder2();
        clientBuilder.setTrustAllCerts(!verifyServerIdentity);
        clientBuilder.setTrustManagers(trustManagers);
        clientBuilder.setMaxConns(2);
        clientBuilder.setMaxConnsPerRoute(2);
        clientBuilder.setIdleConnectionTimeout(RelayTimeouts
                .getHTTPIdleTestConnectionMillis());
        clientBuilder.setTimeoutMillis((int) RelayTimeouts
                .getHTTPClientIOMillis());
        clientBuilder.setHostnameVerifier(verifier);
        CloseableHttpClient testHttpClient = clientBuilder.buildClient();

        ProtocolSerializer serializer = new ProtocolSerializer();

        return new ApiClient(
                serverConnectionInfo,
                httpClient,
                testHttpClient,
                certKeyPair.getSubjectPrincipal(),
                serializer,
                new IOHelper());
    }

}
