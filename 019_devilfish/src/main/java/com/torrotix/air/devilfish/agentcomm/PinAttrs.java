package com.torrotix.air.devilfish.agentcomm;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Channel attributes describing the TLS peer, set once its handshake succeeded.
 */
public final class PinAttrs {
    public static final AttributeKey<X500Principal> PeerIdentity = AttributeKey.valueOf("PinAttrs.PeerIdentity");
    public static final AttributeKey<X509Certificate> PeerCertificate = AttributeKey.valueOf("PinAttrs.PeerCertificate");
    public static final AttributeKey<PublicKey> PeerPublicKey = AttributeKey.valueOf("PinAttrs.PeerPublicKey");

    /**
     * The peer's certificate subject, or null while the peer is not known (for logging).
     */
    public static String getPeerName(AttributeMap chOrCtx) {
        X500Principal p = chOrCtx.attr(PeerIdentity).get();
        return p == null ? null : p.getName();
    }

    private PinAttrs() {
    }
}
