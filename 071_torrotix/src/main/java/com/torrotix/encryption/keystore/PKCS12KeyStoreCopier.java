/*
 * Builds an empty PKCS12 keystore through the IO helper and copies each alias of the source into
 * it under the same name.
 */
package com.torrotix.encryption.keystore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

/**
 * Copies every entry of a keystore into a new PKCS12 keystore. Key entries keep the key password.
 */
public class PKCS12KeyStoreCopier {

    private final KeyStoreIOHelper ioHelper;
    private final KeyPassword keyPassword;

    public PKCS12KeyStoreCopier(KeyStoreIOHelper ioHelper, KeyPassword keyPassword) {
        this.ioHelper = ioHelper;
        this.keyPassword = keyPassword;
    }

    public KeyStore copy(KeyStore source) throws IOException, GeneralSecurityException {
        KeyStore target = ioHelper.create(KeyStoreIOHelper.PKCS12);
        for (String alias : Collections.list(source.aliases())) {
            // Key entries are recovered with the key password and stored again under it along with
            // their certificate chain. A wrong password makes getKey throw, which ends the whole
            // copy. Every other entry is copied as a certificate entry.
            if (source.isKeyEntry(alias)) {
                target.setKeyEntry(alias, source.getKey(alias, keyPassword.get()), keyPassword.get(),
                        source.getCertificateChain(alias));
            }
            else {
                target.setCertificateEntry(alias, source.getCertificate(alias));
            }
        }
        return target;
    }
}
