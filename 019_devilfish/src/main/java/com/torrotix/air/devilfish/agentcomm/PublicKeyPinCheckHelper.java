package com.torrotix.air.devilfish.agentcomm;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Checks a peer certificate against the pinned public key, pinning it when nothing is pinned yet.
 */
public interface PublicKeyPinCheckHelper {
    boolean checkOrSetPinnedPublicKeyAndCertificate(X509Certificate cert) throws CertificateException;
}
