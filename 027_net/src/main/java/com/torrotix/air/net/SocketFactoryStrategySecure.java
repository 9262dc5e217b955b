/*
 * Builds SSL client and server socket factories from a keystore file whose password is stored
 * encrypted, and hands them out only after start() has run. The constructor just records the
 * settings. start() decrypts the password, configures SslSupport with the keystore and the
 * mutual-auth choice, stores both factories, and only then marks the strategy as started. Both
 * getters throw IllegalStateException until that point, and prepare() and stop() do nothing.
 */
package com.torrotix.air.net;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.ssl.ClientAuthMode;
import com.torrotix.commons.util.ssl.SslSupport;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public class SocketFactoryStrategySecure implements SocketFactoryStrategy {
    private final String keystorePath;
    private final String keystorePasswordCrypt;
    private final boolean isMutualAuth;
    
    private String keystorePassword;
    private SocketFactory socketFactory;
    private ServerSocketFactory serverSocketFactory;
    /**
     * Set only after both factories exist, so a start() that throws leaves both getters failing.
     */
    private AtomicBoolean started;
    
    public SocketFactoryStrategySecure(String keystorePath, String keystorePasswordCrypt, boolean isMutualAuth) {
        if (keystorePath == null) {
            // Only the keystore path is checked here; the encrypted password is passed to
            // decrypt() as given.
            throw new NullPointerException("KeystorePath");
        }
        this.keystorePath = keystorePath;
        this.keystorePasswordCrypt = keystorePasswordCrypt;
        this.isMutualAuth = isMutualAuth;
        started = new AtomicBoolean(false);
    }

    private void assertStarted() {
        if (!started.get()) {
            throw new IllegalStateException("Not Started.");
        }
    }

    @Override
    public SocketFactory getSocketFactory() {
        assertStarted();
        return socketFactory;
    }
    
    @Override
    public ServerSocketFactory getServerSocketFactory() {
        assertStarted();
        return serverSocketFactory;
    }
    
    @Override
    public void prepare() {
    }
    
    @Override
    public void start() throws Exception {
        try {
            keystorePassword = CryptStringUtil.decrypt(keystorePasswordCrypt);
        } 
        catch (GeneralSecurityException e) {
            // The checked GeneralSecurityException is rethrown unchecked; any other exception from
            // decrypt() escapes through start()'s throws clause.
            throw new RuntimeException(e);
        }
        
        // fall back to the default Java keystore password
        if (keystorePassword == null) {
            keystorePassword = "changeit";
        }
        
        SslSupport support = new SslSupport();
        support.setKeyStoreFile(new File(keystorePath));
        support.setKeyStorePassword(keystorePassword);
        // The keystore and the key entry are opened with one password, so the key entry must use
        // that same password.
        support.setKeyPassword(keystorePassword);
        support.setCheckCertificates(isMutualAuth);
        // The single flag drives both settings: true checks certificates and requires client auth,
        // while false skips checking and marks client auth NOT_DESIRED.
        support.setClientAuthMode(isMutualAuth ? ClientAuthMode.REQUIRED : ClientAuthMode.NOT_DESIRED);
        
        socketFactory = support.getSSLSocketFactory();
        serverSocketFactory = support.getSSLServerSocketFactory();
        
        started.set(true);
    }
    
    @Override
    public void stop() {
    }
}
