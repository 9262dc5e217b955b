/*
 * Keeps the agent's certificate and private key in a password-protected JKS file. Every operation
 * reloads the file into the keyStore field before use, and every change is saved back at once, so
 * no state survives between calls except the file itself. The agent identity lives under one fixed
 * alias. Lookups return null unless the endpoint id read from the stored certificate equals the
 * one asked for. generateSelfSignedCertificate creates a key pair and certificate and stores them
 * through addCertificateKeyPair.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.keytool.Extension;
import com.torrotix.air.keytool.KeytoolHelper;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Stores certificates in a keystore. Key tools should
 * use agentEndpointId to obtain a certificate.
 */
public class CertificateStore {
    private static final Logger log = Logger.getLogger(CertificateStore.class);

    private File file;
    private String password;
    /**
     * Snapshot of the file replaced by each loadKeyStore call, never used across calls without a
     * reload.
     */
    private KeyStore keyStore;

    public CertificateStore(File file, String password) {
        file.getClass();
        password.getClass();

        this.file = file;
        this.password = password;
    }

    /**
     * Is used to find the cert after it's added via {@link #addCertificateKeyPair(CertificateKeyPair)}.
     */
    public X509Certificate getCertificate(String agentEndpointId)
            throws GeneralSecurityException, IOException {
        // Throws NullPointerException for a null id before the file is read.
        agentEndpointId.getClass();

        loadKeyStore();
        // The alias is fixed, so the file holds at most one agent identity at a time.
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(
                "ucd-agent-id");
        if (certificate == null) {
            return null;
        }
        X509CertificateHelper helper = new X509CertificateHelper(certificate);
        // A certificate issued for a different endpoint id counts as absent.
        if (!agentEndpointId.equals(helper.getAgentEndpointID())) {
            return null;
        }

        return certificate;
    }

    public void addCertificate(X509Certificate certificate) throws GeneralSecurityException,
            IOException {
        certificate.getClass();
        // Certificates added here are stored under their CN as alias, separate from the agent
        // identity's alias.
        String cn = new X509CertificateHelper(certificate).getCN();

        loadKeyStore();
        keyStore.setCertificateEntry(cn, certificate);
        saveKeyStore();
    }

    /**
     * Stores a certificate and its private key.
     * @throws IllegalArgumentException if the certificate has no agent endpoint id
     */
    public void addCertificateKeyPair(CertificateKeyPair certificateKeyPair)
            throws GeneralSecurityException, IOException {
        PrivateKey privateKey = certificateKeyPair.getKeyPair().getPrivate();
        X509Certificate certificate = certificateKeyPair.getCertificate();

        X509CertificateHelper helper = new X509CertificateHelper(certificate);
        // need the agent endpoint id, make sure it's filled out
        String endpointId = helper.getAgentEndpointID();
        // The endpoint id must be readable from the certificate, because getCertificate and
        // getCertificateKeyPair match on it. Without it the entry could never be found again.
        if (endpointId == null) {
            throw new IllegalArgumentException(String.format(
                    "invalid agent certificate: cn=%s, fingerprint=%s", helper.getCN(),
                    helper.getSHA256Fingerprint()));
        }

        loadKeyStore();
        // Replaces any previous identity under the alias. The private key is protected with the
        // same password as the store.
        keyStore.setKeyEntry("ucd-agent-id", privateKey, password.toCharArray(),
                new Certificate[] { certificate });
        saveKeyStore();
    }

    /**
     * Looks up a cert and its key for the specified client id.
     */
    public CertificateKeyPair getCertificateKeyPair(String agentEndpointId)
            throws GeneralSecurityException, IOException {
        agentEndpointId.getClass();

        loadKeyStore();
        // KeyStore.getKey returns null when the alias does not exist, and that is treated as no
        // identity.
        Key key = keyStore.getKey("ucd-agent-id", password.toCharArray());
        if (key == null) {
            return null;
        }
        if (!(key instanceof PrivateKey)) {
            return null;
        }
        Certificate cert = keyStore.getCertificate("ucd-agent-id");
        if (cert == null) {
            return null;
        }
        if (!(cert instanceof X509Certificate)) {
            return null;
        }

        X509CertificateHelper helper = new X509CertificateHelper((X509Certificate) cert);
        if (!agentEndpointId.equals(helper.getAgentEndpointID())) {
            return null;
        }

        // The public half comes from the stored certificate, which matches the private key as the
        // CertificateKeyPair constructor requires.
        KeyPair keyPair = new KeyPair(cert.getPublicKey(), (PrivateKey) key);
        return new CertificateKeyPair((X509Certificate) cert, keyPair);
    }

    /**
     * Generate a certificate using keytool. The certificate will 
     * be added to the backing store before being returned.
     * @param agentEndpointId the agent id, used to generate the cn. must not be null.
     */
    public CertificateKeyPair generateSelfSignedCertificate(String agentEndpointId)
            throws GeneralSecurityException, IOException {
        agentEndpointId.getClass();

        KeytoolHelper kh = new KeytoolHelper();
        KeyPair keyPair = kh.generateKeyPair("RSA", 2048);

        long now = System.currentTimeMillis();
        // start five minutes in the past
        long begin = now - (1000 * 60 * 5);

        // valid for twenty years
        long end = begin + (1000L * 60 * 60 * 24 * 365 * 20);

        Extension subjectKeyIdentifier = new Extension(keyPair.getPublic(), false);
        subjectKeyIdentifier.SetExtensionIdentifierAsSubjectKey();

        // For endpoint id "42" the subject becomes "CN=ucd-agent-42".
        X509Certificate certificate = (X509Certificate) kh.buildWithExtensions("CN="
                + "ucd-agent-" + agentEndpointId, new Date(begin), new Date(end), keyPair,
                "SHA256WithRSA",
                Collections.singletonList(subjectKeyIdentifier));

        CertificateKeyPair certPair = new CertificateKeyPair(certificate, keyPair);
        // The pair is written to disk before it is returned, so a later getCertificateKeyPair call
        // finds it.
        addCertificateKeyPair(certPair);
        return certPair;
    }

    private void loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                keyStore.load(in, password.toCharArray());
            }
            finally {
                in.close();
            }
        }
        catch (FileNotFoundException e) {
            // A missing file yields an empty store, so the first add creates the file and lookups
            // return null.
            keyStore.load(null, password.toCharArray());
            if (log.isDebugEnabled()) {
                log.debug("Certificate store file not found: " + file.getAbsolutePath(), e);
            }
        }

        // The field is replaced only after a successful load. A failed load throws and leaves the
        // previous snapshot.
        this.keyStore = keyStore;
    }

    private void saveKeyStore() throws GeneralSecurityException, IOException {
        // Creates missing parent directories, then overwrites the whole file with the current
        // snapshot.
        File parent = file.getParentFile();
        if (parent != null) {
            IO.mkdirs(parent);
        }

        FileOutputStream out = new FileOutputStream(file);
        try {
            keyStore.store(out, password.toCharArray());
        }
        finally {
            out.close();
        }
    }
}
