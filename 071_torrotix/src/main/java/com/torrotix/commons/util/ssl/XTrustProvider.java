/*
 * Defines a JCA security provider that maps one trust manager factory algorithm name to
 * TrustAllFactory, whose single trust manager returns from every check without throwing. install
 * adds the provider once and sets the ssl.TrustManagerFactory.algorithm security property. After
 * that, TrustManagerFactory.getDefaultAlgorithm returns this algorithm, and contexts initialised
 * later with default trust managers accept any peer certificate.
 */
package com.torrotix.commons.util.ssl;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Security provider whose trust manager accepts every certificate. {@link #install()} makes it the default
 * trust manager algorithm for TLS contexts created afterwards.
 */
public final class XTrustProvider extends Provider {

    private static final long serialVersionUID = 1L;
    private static final String NAME = "XTrustJSSE";
    private static final String ALGORITHM = "XTrust509";

    public XTrustProvider() {
        super(NAME, "1.0", "Trust manager that accepts every certificate");
        // The provider maps the service type and algorithm to the factory's class name, and the
        // JCA creates the factory by reflection. This is why TrustAllFactory is public and static,
        // with an implicit no-argument constructor.
        put("TrustManagerFactory." + ALGORITHM, TrustAllFactory.class.getName());
    }

    public static synchronized void install() {
        // The name check turns repeated calls into no-ops. Position 2 places the provider after
        // the first installed provider and ahead of the rest.
        if (Security.getProvider(NAME) == null) {
            Security.insertProviderAt(new XTrustProvider(), 2);
            Security.setProperty("ssl.TrustManagerFactory.algorithm", ALGORITHM);
        }
    }

    public static final class TrustAllFactory extends TrustManagerFactorySpi {

        @Override
        protected void engineInit(KeyStore keyStore) {
        }

        @Override
        protected void engineInit(ManagerFactoryParameters params) {
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
        }
    }
}
