package com.torrotix.commons.util.ssl;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * The TLS protocols and cipher suites the JVM's default TLS context supports.
 */
public final class SSLContextProtocolDetector {

    private SSLContextProtocolDetector() {
    }

    /**
     * The protocols an SSLContext can be made for (the SSLv2Hello pseudo protocol is never listed).
     *
     * @param tlsOnly leave out the SSL protocols
     */
    public static String[] getSupportedSslContextProtocols(boolean tlsOnly) {
        List<String> result = new ArrayList<String>();
        for (String protocol : supported().getProtocols()) {
            if (!protocol.equals("SSLv2Hello") && (!tlsOnly || protocol.startsWith("TLS"))) {
                result.add(protocol);
            }
        }
        return result.toArray(new String[0]);
    }

    public static String[] getSupportedCipherSuites() {
        return supported().getCipherSuites();
    }

    private static SSLParameters supported() {
        try {
            return SSLContext.getDefault().getSupportedSSLParameters();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No default TLS context", e);
        }
    }
}
