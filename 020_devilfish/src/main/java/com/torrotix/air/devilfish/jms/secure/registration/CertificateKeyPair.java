package com.torrotix.air.devilfish.jms.secure.registration;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

/**
 * Holds a cert and its private key.
 */
public final class CertificateKeyPair {
    private final X509Certificate certificate;
    private final KeyPair keyPair;

    /**
     * @param certificate the x509 certificate. must not be null.
     * @param keyPair the key pair representing the certificate. must not be null.
     */
    public CertificateKeyPair(X509Certificate certificate, KeyPair keyPair) {
        // getClass throws NullPointerException on a null certificate, key pair, or either key.
        certificate.getClass();
        keyPair.getClass();
        keyPair.getPrivate().getClass();
        keyPair.getPublic().getClass();
        // Ensures the private key from getKeyPair always belongs to getCertificate.
        if (!keyPair.getPublic().equals(certificate.getPublicKey())) {
            throw new IllegalArgumentException("KeyPair public key and certificate public key do not match.");
        }

        this.certificate = certificate;
        this.keyPair = keyPair;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
