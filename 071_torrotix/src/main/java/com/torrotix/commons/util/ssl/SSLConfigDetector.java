/*
 * Reports the protocols and cipher suites that the JVM's default SSLContext enables, by creating a
 * new SSLEngine in client or server mode and reading its enabled lists. Each call builds its own
 * engine.
 */
package com.torrotix.commons.util.ssl;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * The TLS protocols and cipher suites this JVM enables by default, on the server or the client side.
 */
public final class SSLConfigDetector {

    public enum SSLMode {
        SERVER,
        CLIENT
    }

    private SSLConfigDetector() {
    }

    public static List<String> getEnabledProtocols(SSLMode mode) {
        // Arrays.asList returns a fixed-size list backed by the engine's array.
        return Arrays.asList(engine(mode).getEnabledProtocols());
    }

    public static List<String> getEnabledCipherSuites(SSLMode mode) {
        return Arrays.asList(engine(mode).getEnabledCipherSuites());
    }

    private static SSLEngine engine(SSLMode mode) {
        try {
            SSLEngine engine = SSLContext.getDefault().createSSLEngine();
            // The mode is set before the lists are read, since an engine's enabled defaults can
            // differ between the client and server side.
            engine.setUseClientMode(mode == SSLMode.CLIENT);
            return engine;
        }
        catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers of the public methods need not handle
            // NoSuchAlgorithmException.
            throw new IllegalStateException("No default TLS context", e);
        }
    }
}
