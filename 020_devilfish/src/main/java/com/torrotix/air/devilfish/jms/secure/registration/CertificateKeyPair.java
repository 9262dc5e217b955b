package com.torrotix.air.devilfish.jms.secure.registration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

/**
 * Holds a cert and its private key.
 */
public final class CertificateKeyPair {
    private final X509Certificate certificate;
    private final KeyPair keyPair;
    private String alias;
    private X509Certificate[] certificateChain;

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
        this.alias = "key";
        this.certificateChain = new X509Certificate[] {certificate};
    }

    /**
     * @param alias the keystore alias the pair was stored under
     * @param certificateChain the certificate first, then its issuers. must not be empty.
     * @param keyPair the key pair representing the first certificate. must not be null.
     */
    public CertificateKeyPair(String alias, X509Certificate[] certificateChain, KeyPair keyPair) {
        this(certificateChain[0], keyPair);
        this.alias = alias;
        this.certificateChain = certificateChain.clone();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain.clone();
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    public X500Principal getSubjectPrincipal() {
        return certificate.getSubjectX500Principal();
    }

    /**
     * A key manager factory presenting this pair as the TLS identity (built from an in-memory
     * keystore on each call).
     */
    public KeyManagerFactory getKeyManagerFactory() {
        try {
            char[] password = new char[0];
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, password);
            ks.setKeyEntry(alias, keyPair.getPrivate(), password, certificateChain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            return kmf;
        }
        catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("cannot build key manager for " + alias, e);
        }
    }

    public KeyManager[] getKeyManagers() {
        return getKeyManagerFactory().getKeyManagers();
    }
}
