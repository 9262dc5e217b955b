/*
 * Decides whether a TLS server may be trusted by first running an optional delegate hostname
 * verifier and then comparing the server's leaf certificate against a public key pin looked up for
 * the host. The session-based verify does the real work. The socket overload reuses it and turns a
 * false result into an IOException. The certificate-only and name-only overloads run the delegate
 * and then always throw, because they carry no session to pin against.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.agent.comm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.log4j.Logger;

/**
 * A {@code X509HostnameVerifier} for checking server host certificate public
 * key pins and optionally delegating to another {@code X509HostnameVerifier}.
 */
public class PinningX509HostnameVerifier implements X509HostnameVerifier {
    private static final Logger log = Logger.getLogger(PinningX509HostnameVerifier.class);
    
    private final PublicKeyPinDirectory pinDirectory;
    /**
     * May be null, in which case only the pin check is applied.
     */
    private final X509HostnameVerifier delegate;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
    
    public PinningX509HostnameVerifier(PublicKeyPinDirectory pinDirectory,
            X509HostnameVerifier delegate,
            PublicKeyPinHelperFactory publicKeyPinHelperFactory) {
        // The directory and factory are needed on every pin check, so nulls are rejected here
        // rather than at first use.
        Objects.requireNonNull(pinDirectory);
        Objects.requireNonNull(publicKeyPinHelperFactory);
        this.pinDirectory = pinDirectory;
        this.delegate = delegate;
        this.publicKeyPinHelperFactory = publicKeyPinHelperFactory;
    }
    
    public boolean verify(String host, SSLSession session) {
        // A delegate rejection returns before any pin lookup, so both checks must pass.
        if (delegate != null && !delegate.verify(host, session)) {
            return false;
        }
        try {
            Certificate[] certs = session.getPeerCertificates();
            // Only the first certificate of the peer chain is pinned; an empty chain or a
            // non-X.509 certificate fails outright.
            if (certs == null || certs.length == 0
                    || !(certs[0] instanceof X509Certificate)) {
                return false;
            }
            return verifyPublicKeyPin(host, (X509Certificate) certs[0]);
        } catch (IOException e) {
            log.error("Public key pin check failed: host=" + host, e);
            return false;
        }
    }

    public void verify(String host, SSLSocket socket) throws IOException {
        if (delegate != null) {
            delegate.verify(host, socket);
        }
        // The session check calls the delegate's session overload as well, so a configured
        // delegate runs twice on this path.
        if (!verify(host, socket.getSession())) {
            throw new IOException("server public key does not match pinned "
                    + "public key: host=" + host);
        }
    }

    public void verify(String host, X509Certificate cert) throws SSLException {
        if (delegate != null) {
            delegate.verify(host, cert);
        }
        /*
         * The public key pin cannot be checked from this information alone,
         * so always fail.
         */
        throw new SSLException("insufficient information to check public key "
                + "pin");
    }

    public void verify(String host, String[] cns, String[]subjectAlts)
            throws SSLException {
        if (delegate != null) {
            delegate.verify(host, cns, subjectAlts);
        }
        /*
         * The public key pin cannot be checked from this information alone,
         * so always fail.
         */
        throw new SSLException("insufficient information to check public key "
                + "pin");
    }
    
    private boolean verifyPublicKeyPin(String host, X509Certificate cert) {
        // A host with no pin in the directory is rejected, not allowed through.
        PublicKeyPin pin = pinDirectory.getPinForHost(host);
        if (pin == null) {
            return false;
        }
        // A fresh helper is built from the host's pin on every check.
        PublicKeyPinHelper helper = publicKeyPinHelperFactory.create(pin);
        try {
            if (log.isDebugEnabled()) {
                log.debug("Checking public key pin: host=" + host);
            }
            // The helper's boolean result decides acceptance. A CertificateException from it is
            // logged and treated as a rejection.
            return helper.checkOrSetPinnedPublicKeyAndCertificate(cert);
        } catch (CertificateException e) {
            log.error("Public key pin check failed: host=" + host, e);
            return false;
        }
    }
}
