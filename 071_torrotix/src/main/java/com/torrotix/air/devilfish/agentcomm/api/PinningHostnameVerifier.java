/*
 * Verifies a TLS host by first applying an optional delegate HostnameVerifier, then checking the
 * peer's leaf certificate against a public key pin looked up for the host. A helper created from
 * that pin by the factory decides the pin check. Every failure path returns false: delegate
 * rejection, no certificates, a non-X.509 leaf, no pin for the host, or an exception from either
 * check. IOException and CertificateException failures are logged at error level.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;

public class PinningHostnameVerifier implements HostnameVerifier {

    // Class constants

    private static final Logger log = Logger.getLogger(PinningHostnameVerifier.class);

    // Dependencies

    private final PublicKeyPinDirectory pinDirectory;
    private final HostnameVerifier delegate;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;

    // HostnameVerifier implementation

    @Override
    public boolean verify(String host, SSLSession session) {
        // With no delegate, only the pin check applies.
        if (delegate != null) {
            if (!delegate.verify(host, session)) {
                return false;
            }
        }

        try {
            Certificate[] certs = session.getPeerCertificates();
            // Only the first (leaf) certificate is examined; the rest of the chain plays no part
            // here.
            if ((certs == null) || (certs.length == 0)) {
                return false;
            }
            else if (!(certs[0] instanceof X509Certificate)) {
                return false;
            }
            else {
                return verifyPublicKeyPin(host, (X509Certificate) certs[0]);
            }
        }
        catch (IOException e) {
            log.error("Public key pin check failed: host=" + host, e);
            return false;
        }
    }

    // Public HELPERS

    public PinningHostnameVerifier(PublicKeyPinDirectory pinDirectory,
            HostnameVerifier delegate,
            PublicKeyPinHelperFactory publicKeyPinHelperFactory) {

        this.pinDirectory = pinDirectory;
        // The fields are assigned first, then checked for null with getClass(). A null directory
        // or factory makes construction throw NullPointerException, while delegate may be null.
        pinDirectory.getClass();

        this.delegate = delegate;

        this.publicKeyPinHelperFactory = publicKeyPinHelperFactory;
        publicKeyPinHelperFactory.getClass();
    }

    // Private HELPERS

    private boolean verifyPublicKeyPin(String host, X509Certificate cert) {
        PublicKeyPin pin = pinDirectory.getPinForHost(host);
        // A host with no pin is rejected rather than allowed through.
        if (pin == null) {
            return false;
        }

        // A new helper is created for each verification, so no helper state is kept between calls.
        PublicKeyPinHelper helper = publicKeyPinHelperFactory.create(pin);

        try {
            if (log.isDebugEnabled()) {
                log.debug("Checking public key pin: host=" + host);
            }

            return helper.checkOrSetPinnedPublicKeyAndCertificate(cert);
        } catch (CertificateException e) {
            log.error("Public key pin check failed: host=" + host, e);
            return false;
        }
    }

}
