/*
 * Generates a PKCS12 keystore, a 2048-bit RSA key pair and a self-signed certificate carrying one
 * extension built from the public key. It saves the entry to a file and loads it into a fresh
 * keystore. The checks cover the signature, subject and issuer, the private key and the extension
 * count.
 */
package com.torrotix.air.keytool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeytoolHelperTest {

    @TempDir
    Path dir;

    @Test
    void createsKeystoreWithRsaKeyPairAndSelfSignedCertificate() throws Exception {
        KeytoolHelper helper = new KeytoolHelper();
        Path file = dir.resolve("agent.keystore");
        KeyStore ks = helper.generateKeyStore(file.toFile(), "PKCS12", "changeit");
        KeyPair pair = helper.generateKeyPair("RSA", 2048);
        // Marked as a subject key identifier, this becomes the certificate's only non-critical
        // extension, as the final assertion counts.
        Extension ski = new Extension(pair.getPublic(), false);
        ski.SetExtensionIdentifierAsSubjectKey();
        Date start = new Date();
        // The certificate is valid for one day: 86,400,000 ms is 24 × 60 × 60 × 1000.
        Certificate cert = helper.buildWithExtensions("CN=agent-1", start,
                new Date(start.getTime() + 86_400_000L), pair, "SHA256withRSA", Collections.singletonList(ski));
        // The key entry and the store use the same password, which the reload and getKey below
        // rely on.
        ks.setKeyEntry("agent", pair.getPrivate(), "changeit".toCharArray(), new Certificate[] { cert });
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, "changeit".toCharArray());
        }

        KeyStore read = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            read.load(in, "changeit".toCharArray());
        }
        X509Certificate x509 = (X509Certificate) read.getCertificate("agent");
        // verify succeeds with the pair's own public key, and issuer equals subject, so the
        // certificate is self-signed.
        x509.verify(pair.getPublic());
        assertEquals(x509.getIssuerX500Principal(), x509.getSubjectX500Principal());
        assertEquals("CN=agent-1", x509.getSubjectX500Principal().getName());
        assertEquals(pair.getPrivate(), read.getKey("agent", "changeit".toCharArray()));
        assertEquals(1, x509.getNonCriticalExtensionOIDs().size());
    }
}
