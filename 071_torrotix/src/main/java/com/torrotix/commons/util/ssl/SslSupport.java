/*
 * Collects key store settings through setters, then lazily builds one SSLContext from them and
 * hands out client and server socket factories. getContext loads the store once and uses it for
 * the key managers and, when certificate checks are on, for the trust managers; when checks are
 * off, an accept-all trust manager is used instead. The context is cached on first use, so setters
 * called after the first factory request have no effect on it. Server sockets are passed through
 * configure so that the client-auth mode applies to each one.
 */
package com.torrotix.commons.util.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds TLS socket factories from one key store file, which holds this side's key and the certificates it
 * trusts. With certificate checks off, every peer certificate is accepted.
 */
public class SslSupport {

    /**
     * Must be set before the first factory is requested, because that request reads the file.
     */
    private File keyStoreFile;
    private String keyStorePassword;
    /**
     * When null, the store password also unlocks the private key.
     */
    private String keyPassword;
    private boolean checkCertificates = true;
    private ClientAuthMode clientAuthMode = ClientAuthMode.NOT_DESIRED;
    /**
     * Built by the first getContext call and reused afterwards; it is never rebuilt.
     */
    private SSLContext context;

    public void setKeyStoreFile(File keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public void setCheckCertificates(boolean checkCertificates) {
        this.checkCertificates = checkCertificates;
    }

    public void setClientAuthMode(ClientAuthMode clientAuthMode) {
        this.clientAuthMode = clientAuthMode;
    }

    public SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException, IOException {
        return getContext().getSocketFactory();
    }

    /** Server sockets of this factory need a client certificate when the mode is REQUIRED. */
    public ServerSocketFactory getSSLServerSocketFactory() throws GeneralSecurityException, IOException {
        final SSLServerSocketFactory factory = getContext().getServerSocketFactory();
        // Each createServerSocket overload delegates to the TLS factory and passes the new socket
        // through configure.
        return new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket() throws IOException {
                return configure(factory.createServerSocket());
            }

            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                return configure(factory.createServerSocket(port));
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) throws IOException {
                return configure(factory.createServerSocket(port, backlog));
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
                return configure(factory.createServerSocket(port, backlog, address));
            }
        };
    }

    private ServerSocket configure(ServerSocket socket) {
        ((SSLServerSocket) socket).setNeedClientAuth(clientAuthMode == ClientAuthMode.REQUIRED);
        return socket;
    }

    /**
     * Synchronized, so concurrent first calls build the context only once.
     */
    private synchronized SSLContext getContext() throws GeneralSecurityException, IOException {
        if (context == null) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password loads the store without checking its integrity.
            char[] storePassword = keyStorePassword == null ? null : keyStorePassword.toCharArray();
            InputStream in = new FileInputStream(keyStoreFile);
            try {
                keyStore.load(in, storePassword);
            }
            finally {
                // Closed in finally, so a load failure does not leave the file open.
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyPassword == null ? storePassword : keyPassword.toCharArray());
            TrustManager[] trustManagers;
            if (checkCertificates) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The same store acts as the trust store: its certificate entries decide which
                // peers are accepted.
                tmf.init(keyStore);
                trustManagers = tmf.getTrustManagers();
            }
            else {
                // Both check methods return without throwing, so every chain passes. The empty
                // issuer list means no certificate authorities are named when a client certificate
                // is requested.
                trustManagers = new TrustManager[] {new X509TrustManager() {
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
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), trustManagers, null);
            // Assigned only after init succeeds, so a failed build is attempted again on the next
            // call.
            context = ctx;
        }
        return context;
    }
}
