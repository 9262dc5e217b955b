package com.torrotix.air.keytool;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Creates an extension from the public key and whether the
 * extension is critical
 */
public class Extension {
    // ##FIXME: this is a stub implementation and needs work to be able to support other types.

    private ASN1ObjectIdentifier identifier;
    private PublicKey pubKey;
    private boolean isCritical;
    private ASN1Encodable value;

    /**
     * Identifier and value stay null until SetExtensionIdentifierAsSubjectKey runs, and
     * buildWithExtensions reads both, so call it first.
     */
    public Extension(PublicKey pubKey, boolean isCritical) {
        this.pubKey = pubKey;
        this.isCritical = isCritical;
    }

    /**
     * This method uses a bouncycastle helper class to automatically generate
     * ASN1 identifier and value from the public key for the type of Extension
     * key identifier
     */
    public void SetExtensionIdentifierAsSubjectKey()
            throws GeneralSecurityException {
        try {
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
            identifier = X509Extension.subjectKeyIdentifier;
            // The value is derived from the encoded public key, so a different key gives a
            // different identifier.
            value = extensionUtils.createSubjectKeyIdentifier(pubKey);
        }
        catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is rethrown as the declared GeneralSecurityException.
            throw new GeneralSecurityException(
                "Failed to set Extension Identifier");
        }
    }

    public boolean isCritical() {
        return isCritical;
    }

    public ASN1Encodable getValue() {
        return value;
    }

    public ASN1ObjectIdentifier getIdentifier() {
        return identifier;
    }
}
