/*
 * Writes TLS peer details into a channel's attribute map under the keys PinAttrs declares, where
 * readers such as PinAttrs.getPeerName find them. Each call replaces whatever value the key held
 * before.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Stores the TLS peer's details on a channel (see PinAttrs).
 */
public class DevilfishAttrHelper {

    public void setPeerIdentity(Channel ch, X500Principal identity) {
        // Setting null leaves the attribute empty, so PinAttrs.getPeerName then returns null for
        // this channel.
        ch.attr(PinAttrs.PeerIdentity).set(identity);
    }

    public void setPeerCertificate(Channel ch, X509Certificate certificate) {
        ch.attr(PinAttrs.PeerCertificate).set(certificate);
    }

    public void setPeerPublicKey(Channel ch, PublicKey key) {
        ch.attr(PinAttrs.PeerPublicKey).set(key);
    }
}
