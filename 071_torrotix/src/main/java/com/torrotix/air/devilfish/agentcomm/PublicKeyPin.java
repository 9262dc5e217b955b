package com.torrotix.air.devilfish.agentcomm;

/**
 * Storage of the pinned certificate of one server (Base64 DER text, null when nothing is pinned)
 * and the times its key and certificate last changed.
 */
public interface PublicKeyPin {

    String getPinnedPublicKeyCertificate();

    void setPinnedPublicKeyCertificate(String pinnedPublicKeyCertificate);

    long getPinnedPublicKeyModifiedDate();

    void setPinnedPublicKeyModifiedDate(long pinnedPublicKeyLastModified);

    long getPinnedPublicKeyCertificateModifiedDate();

    void setPinnedPublicKeyCertificateModifiedDate(long pinnedPublicKeyCertificateLastModified);
}
