package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.commons.util.crypto.SecureEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Wraps the {@code PublicKeyPin} with some functions for checking and setting the pinned public key
 * information, plus the ability to convert the pin from a Base64 encoded string to various X509/PKI
 * structures.
 * 
 */
public class PublicKeyPinHelper implements PublicKeyPinCheckHelper {

    private static final Logger log = Logger.getLogger(PublicKeyPinHelper.class);

    /**
     * Lets tests supply a fixed time, so the dates stamped on the pin can be checked exactly.
     */
    static class Clock {
        long now() {
            return System.currentTimeMillis();
        }
    }

    private final PublicKeyPin pin;

    private final Clock clock;

    private final boolean publicKeyPinCheckEnabled;

    private final Base64Codec base64Codec;

    public PublicKeyPinHelper(PublicKeyPin pin, boolean publicKeyPinCheckEnabled) {
        this(pin, new Clock(), publicKeyPinCheckEnabled);
    }

    PublicKeyPinHelper(PublicKeyPin pin, Clock clock, boolean publicKeyPinCheckEnabled) {
        // Used as a null check: a null pin or clock throws NullPointerException here rather than
        // on first use.
        pin.getClass();

        clock.getClass();
        this.pin = pin;
        this.clock = clock;
        this.publicKeyPinCheckEnabled = publicKeyPinCheckEnabled;

        this.base64Codec = new Base64Codec();
    }

    // === Public methods

    /**
     * @return the pinned certificate, or null if not pinned.
     */
    public X509Certificate getCertificate() throws CertificateException {
        byte[] certBytes = getCertificateBytes();
        if (certBytes == null) {
            // Nothing pinned; the caller is responsible for handling this value.
            return null;
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(certBytes);
        Certificate c = cf.generateCertificate(in);
        // An "X.509" CertificateFactory yields X509Certificate instances, so this cast holds for
        // any bytes it accepts.
        return (X509Certificate) c;
    }

    /**
     * Stores the certificate and its date if the certificate changed. If the public key has changed,
     * the pinned public key date is also updated.
     * 
     * This does not check the pin to see if it matches. Useful when you already know you should have a
     * new certificate.
     * 
     * @param cert the X509 certificate.
     */
    public void replacePinnedPublicKeyAndCertificate(
            X509Certificate cert) throws CertificateException {
        setPinnedPublicKeyAndCertificate(cert, false);
    }

    /**
     * Clear the current certificate for the pin. Destroys the pinned certificate and updates the
     * certificate and public key dates.
     */
    public void clearCertificate() {
        // Repeated clears return early and leave both modified dates untouched.
        String pinnedCertificate = pin.getPinnedPublicKeyCertificate();
        if (pinnedCertificate == null) {
            // certificate is already cleared.
            return;
        }

        // Clear certificate
        // Update date
        long now = clock.now();
        // Both dates get the same timestamp; afterwards isPublicKeyPinned returns false.
        pin.setPinnedPublicKeyCertificate(null);
        pin.setPinnedPublicKeyCertificateModifiedDate(now);
        pin.setPinnedPublicKeyModifiedDate(now);
    }

    /**
     * Record the Certificate for this pin if different than what is pinned already. Throws if the
     * public key does not match the current pinned public key while pin checking is enabled.
     * 
     * @param cert certificate to store.
     */
    public void setCertificate(X509Certificate cert) throws CertificateException {
        setPinnedPublicKeyAndCertificate(cert, true);
    }

    public PublicKey getPublicKey() throws CertificateException {
        X509Certificate cert = getCertificate();
        if (cert == null) {
            return null;
        }
        return cert.getPublicKey();
    }

    public boolean isPublicKeyPinned() {
        return pin.getPinnedPublicKeyCertificate() != null;
    }

    /**
     * @param orig the public key to match to.
     * @return whether orig's public key has the same public key as the pinned public key.
     */
    public boolean isPublicKeySameAsPinnedPublicKey(PublicKey orig)
            throws CertificateException {
        // The stored Base64 certificate is decoded and parsed again on every call; nothing is
        // cached.
        PublicKey pinnedPublicKey = getPublicKey();
        if (pinnedPublicKey == null) {
            // Public Key is not pinned at all.
            return false;
        }
        return isSamePublicKey(orig, pinnedPublicKey);
    }

    /**
     * Check the public key for the peer to see if it matches the pinned public key.
     * 
     * @return true if the peer has the same public key as the pinned key, or if pin checking is
     *         disabled. Otherwise false, including when there is no pinned public key.
     */
    public boolean checkPinnedPublicKey(X509Certificate cert)
            throws CertificateException {
        return checkOrSetPinnedPublicKeyAndCertificate(cert, false);
    }

    /**
     * Idempotent Method used to record a peer's certificate. This method will keep checking for an
     * existing pin and set one if it is not already set.
     * 
     * @param cert certificate of the peer we are connected to store.
     * 
     * @return whether the cert is the same public key as what we have pinned to our peer.
     */
    @Override
    public boolean checkOrSetPinnedPublicKeyAndCertificate(X509Certificate cert)
            throws CertificateException {
        return checkOrSetPinnedPublicKeyAndCertificate(cert, true);
    }

    // === Private methods

    private boolean isSamePublicKey(PublicKey key1, PublicKey key2) {
        byte[] originalBytes = key1.getEncoded();
        byte[] storedBytes = key2.getEncoded();
        // Compares the encoded key bytes, so two PublicKey objects with the same encoding count as
        // the same key.
        return SecureEquals.secureEquals(originalBytes, storedBytes);
    }

    /**
     * Get the actual de-serialized pinned certificate.
     * 
     * @return the de-serialized pinned certificate.
     */
    private byte[] getCertificateBytes() {
        String certStr = pin.getPinnedPublicKeyCertificate();
        if (certStr == null) {
            return null;
        }
        return base64Codec.decodeFromString(certStr);
    }

    /**
     * Serialize and store the pinned certificate.
     * 
     * @param certBytes the de-serialized certificate
     * @return whether we actually need to rewrite the certificate. False if it has not changed.
     */
    private boolean setCertificateBytes(byte[] certBytes) {
        certBytes.getClass();

        String base64EncodedCertStr = base64Codec.encodeToString(certBytes);
        String oldCertStr = pin.getPinnedPublicKeyCertificate();
        // The same codec encodes both sides, so equal certificate bytes give equal strings; false
        // here means the caller leaves the dates alone.
        if (oldCertStr != null && SecureEquals.secureEquals(base64EncodedCertStr, oldCertStr)) {
            // Check whether the old one and the new one are the same
            return false;
        }
        pin.setPinnedPublicKeyCertificate(base64EncodedCertStr);
        return true;
    }

    private void setPinnedPublicKeyAndCertificate(X509Certificate cert,
            boolean checkPublicKeysMatch) throws CertificateException {
        cert.getClass();
        // One timestamp is shared so that key and certificate dates set in this call are equal.
        long now = clock.now();
        byte[] certBytes = cert.getEncoded();

        // Throws CertificateException if the stored pin cannot be parsed, before anything is
        // written.
        PublicKey pinPublicKey = getPublicKey();
        if (pinPublicKey != null) {
            boolean isSamePublicKey = isSamePublicKey(pinPublicKey, cert.getPublicKey());
            // Only a checked call with checking enabled rejects a new key; a replace call, or
            // checking disabled, lets the new certificate overwrite the pin.
            if (checkPublicKeysMatch && !isSamePublicKey && publicKeyPinCheckEnabled) {
                // If the public key doesn't match, you are only allowed to change the
                // pin externally.
                throw new CertificateException("certificate public key "
                        + "does not matched pinned public key");
            }

            // Only update the dates when the stored certificate actually changed.
            if (setCertificateBytes(certBytes)) {
                // The key date moves only when the key changes; the certificate date moves
                // whenever the stored bytes change, such as on reissue with the same key.
                if (!isSamePublicKey) {
                    // if the key is the same it really doesn't matter if they are overwriting
                    pin.setPinnedPublicKeyModifiedDate(now);
                }
                pin.setPinnedPublicKeyCertificateModifiedDate(now);

                if (checkPublicKeysMatch && !isSamePublicKey && !publicKeyPinCheckEnabled) {
                    log.info("Public key pin replaced because pin checking is disabled");
                }
            }
        } else {
            // Nothing is pinned yet, so this write always happens and both dates are stamped.
            setCertificateBytes(certBytes);
            pin.setPinnedPublicKeyModifiedDate(now);
            pin.setPinnedPublicKeyCertificateModifiedDate(now);
        }
    }

    /**
     * @param peerCert certificate from our peer.
     * @param updatePinnedCertificate whether to record our pin in the case where the public key is the
     *        same as the pinned public key, or pin checking is disabled.
     * @return whether the public key pin matches the given peer's certificate's public key. In the
     *         case where nothing is pinned yet, whether we recorded the pin. Always true when pin
     *         checking is disabled.
     */
    private boolean checkOrSetPinnedPublicKeyAndCertificate(
            X509Certificate peerCert,
            boolean updatePinnedCertificate) throws CertificateException {
        peerCert.getClass();
        boolean isKeyPinned = isPublicKeyPinned();
        boolean pass = false;
        if (isKeyPinned) {
            // With checking disabled a mismatch is still computed, only for the log line below.
            pass = isPublicKeySameAsPinnedPublicKey(peerCert.getPublicKey());
            if (!pass && !publicKeyPinCheckEnabled) {
                log.info("Public key does not match pin, but accepted because pin checking is disabled");
            }

            if (updatePinnedCertificate) {
                // The public key has been checked against the pin, so the
                // peer certificate can be recorded.
                if (pass || !publicKeyPinCheckEnabled) {
                    // Cannot throw a mismatch here: either the keys match or checking is disabled.
                    this.setCertificate(peerCert);
                }
            }
        } else if (updatePinnedCertificate) {
            // If not set, make sure we set it.
            this.setCertificate(peerCert);
            // Pinning the first certificate seen counts as a match (trust on first use).
            pass = true;
        }

        // Disabled checking overrides every outcome, including a check-only call with nothing
        // pinned.
        if (!publicKeyPinCheckEnabled) {
            pass = true;
        }
        return pass;
    }
}
