/*
 * Builds one X.509 certificate extension from a public key. The constructor stores only the key
 * and the critical flag, so getIdentifier and getValue return null until
 * SetExtensionIdentifierAsSubjectKey has run.
 */
package com.torrotix.air.keytool;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class Extension {

    private ASN1ObjectIdentifier index;
    private PublicKey pubKey;
    private boolean isCritical;
    private ASN1Encodable value;

    public Extension(PublicKey pubKeyIn, boolean isCriticalIn) {
        pubKey = pubKeyIn;
        isCritical = isCriticalIn;
    }

    /**
     * Derives the subject key identifier from the stored key with Bouncy Castle's JCA helper. A
     * missing digest algorithm is rethrown as GeneralSecurityException, with the original
     * exception kept as its cause.
     */
    public void SetExtensionIdentifierAsSubjectKey() throws GeneralSecurityException {
        try {
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
            index = X509Extension.subjectKeyIdentifier;
            value = extensionUtils.createSubjectKeyIdentifier(pubKey);
        }
        catch (NoSuchAlgorithmException e) {
            throw new GeneralSecurityException("Failed to set Extension Identifier", e);
        }
    }

    public boolean isCritical() {
        return isCritical;
    }

    public ASN1Encodable getValue() {
        return value;
    }

    public ASN1ObjectIdentifier getIdentifier() {
        return index;
    }

}
