/*
 * Takes a snapshot of an SSLSession when constructed: the cipher suite and protocol as strings,
 * plus the peer's leaf certificate. The principal, name, public key and fingerprint getters all
 * derive their results from that one certificate on each call. Each of them returns null when no
 * certificate was kept.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.air.securedata.FingerPrinter;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

/**
 * What a finished TLS handshake tells about the session and its peer. The peer values are null
 * when the peer sent no certificate.
 */
public class SslSessionDetails {
    private final String cipherSuite;
    private final String protocol;
    private final X509Certificate peerCertificate;

    public SslSessionDetails(SSLSession session) {
        this.cipherSuite = session.getCipherSuite();
        this.protocol = session.getProtocol();
        X509Certificate cert = null;
        try {
            // getPeerCertificates throws SSLPeerUnverifiedException for an unverified peer. That
            // case is caught and leaves cert null.
            Certificate[] chain = session.getPeerCertificates();
            // The chain puts the peer's own certificate first, so only index 0 is kept. An empty
            // chain, or one whose first entry is not X.509, also leaves cert null.
            if (chain != null && chain.length > 0 && chain[0] instanceof X509Certificate) {
                cert = (X509Certificate) chain[0];
            }
        }
        catch (SSLPeerUnverifiedException e) {
            // the peer did not identify itself
        }
        // Assigned once after the try, so the final field gets a value on every path, including
        // the caught exception.
        this.peerCertificate = cert;
    }

    public String getCipherSuite() {
        return cipherSuite;
    }

    public String getProtocol() {
        return protocol;
    }

    public X509Certificate getPeerCertificate() {
        return peerCertificate;
    }

    public X500Principal getPeerPrincipal() {
        return peerCertificate == null ? null : peerCertificate.getSubjectX500Principal();
    }

    public String getPeerName() {
        X500Principal p = getPeerPrincipal();
        return p == null ? null : p.getName();
    }

    public PublicKey getPeerPublicKey() {
        return peerCertificate == null ? null : peerCertificate.getPublicKey();
    }

    /** SHA-256 of the peer's public key in hex. */
    public String getPeerPublicKeyFingerprint() {
        PublicKey key = getPeerPublicKey();
        // The fingerprint is recomputed on every call rather than cached.
        return key == null ? null : FingerPrinter.hexSHA256().fingerprint(key);
    }
}
