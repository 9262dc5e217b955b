/*
 * Keeps one private key and its certificate chain in a password-protected key store file, under an
 * alias built from the subject prefix. Every read or write first reloads the whole store from the
 * file, which starts empty if the file is absent, and each write saves it straight back. A
 * certificate is accepted only when its subject CN is the prefix, a dash and the expected endpoint
 * id. Generating a self-signed certificate also stores it, replacing any earlier entry.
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

public class CertificateStore {
    private static final Logger log = Logger.getLogger(CertificateStore.class);

    private final String type;
    private final File file;
    private final String password;
    private final String certSubjectPrefix;
    /**
     * Replaced on each loadKeyStore call and null before the first one; saveKeyStore relies on a
     * load having already happened.
     */
    private KeyStore keyStore;

    public CertificateStore(File file, String password) {
        this("JKS", file, password, "ucd-agent");
    }

    public CertificateStore(File file, String password, String certSubjectPrefix) {
        this("JKS", file, password, certSubjectPrefix);
    }

    public CertificateStore(String type, File file, String password, String certSubjectPrefix) {
        this.type = type;
        // getClass on each argument throws NullPointerException for a null value, so a constructed
        // store never holds a null field.
        type.getClass();
        this.file = file;
        file.getClass();
        this.password = password;
        password.getClass();
        this.certSubjectPrefix = certSubjectPrefix;
        certSubjectPrefix.getClass();
    }

    public File getFile() {
        return file;
    }

    /**
     * The alias the key entry is stored under.
     */
    public String getCertificateAlias() {
        // The alias depends only on the prefix, not on the endpoint: prefix "ucd-agent" gives
        // "ucd-agent-id", so a store holds one entry and each new key pair overwrites the last.
        return getCertificateId();
    }

    public X509Certificate getCertificate(String endpointId) throws GeneralSecurityException, IOException {
        endpointId.getClass();

        loadKeyStore();

        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(getCertificateId());
        if (certificate == null) {
            return null;
        }

        X509CertificateHelper helper = new X509CertificateHelper(certificate);
        // With prefix "ucd-agent", a CN of "ucd-agent-42" matches endpointId "42", while a CN of
        // "other-42" yields null and is rejected.
        if (!endpointId.equals(helper.getEndpointID(certSubjectPrefix))) {
            return null; // certificate belongs to a different endpoint
        }

        return certificate;
    }

    public void setCertificateKeyPair(CertificateKeyPair certificateKeyPair) throws GeneralSecurityException, IOException {
        PrivateKey privateKey = certificateKeyPair.getKeyPair().getPrivate();
        X509Certificate certificate = certificateKeyPair.getCertificate();

        X509CertificateHelper helper = new X509CertificateHelper(certificate);
        // Null when the CN lacks the prefix and dash or nothing follows them, so a CN of
        // "ucd-agent-" is refused.
        String endpointId = helper.getEndpointID(certSubjectPrefix);
        if (endpointId == null) {
            throw new IllegalArgumentException(
                    String.format("invalid certificate subject: cn=%s, fingerprint=%s",
                                  helper.getCN(), helper.getSHA256Fingerprint()));
        }

        loadKeyStore();

        // The key is protected with the store password, which getCertificateKeyPair later uses to
        // read it back.
        keyStore.setKeyEntry(getCertificateId(),
                             privateKey,
                             password.toCharArray(),
                             certificateKeyPair.getCertificateChain());

        saveKeyStore();
    }

    public CertificateKeyPair getCertificateKeyPair(String endpointId) throws GeneralSecurityException, IOException {
        endpointId.getClass();

        loadKeyStore();

        String alias = getCertificateId();

        Key key = keyStore.getKey(alias, password.toCharArray());
        if (key == null) {
            if (log.isDebugEnabled()) {
                log.debug("No such key: alias="+alias);
            }
            return null; // no such certificate
        }

        if (!(key instanceof PrivateKey)) {
            if (log.isDebugEnabled()) {
                log.debug("Entry not a private key: alias="+alias);
            }
            return null; // invalid certificate (not a private key)
        }

        // Each check below logs at debug level and returns null instead of throwing, so callers
        // see any unusable entry simply as absent.
        Certificate[] chain = keyStore.getCertificateChain(alias);
        if (chain == null) {
            if (log.isDebugEnabled()) {
                log.debug("Entry certificate chain null: alias="+alias);
            }
            return null; // no certificate chain
        }
        if (chain.length == 0) {
            if (log.isDebugEnabled()) {
                log.debug("Entry certificate chain empty: alias="+alias);
            }
            return null; // invalid certificate chain
        }

        X509Certificate[] x509Chain = new X509Certificate[chain.length];
        for (int i=0; i<chain.length; i++) {
            Certificate element = chain[i];
            if (!(element instanceof X509Certificate)) {
                if (log.isDebugEnabled()) {
                    log.debug("Entry certificate chain contains non-x509 element: alias="+alias);
                }
                return null; // invalid certificate chain
            }
            x509Chain[i] = (X509Certificate) element;
        }

        // A key store chain lists the entry's own certificate first, so its public key is the one
        // paired with the stored private key.
        X509Certificate cert = x509Chain[0];
        X509CertificateHelper helper = new X509CertificateHelper(cert);
        if (!endpointId.equals(helper.getEndpointID(certSubjectPrefix))) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Subject CN prefix invalid: alias=%s prefix=%s", alias, certSubjectPrefix));
            }
            return null; // invalid certificate (subject not as expected)
        }

        KeyPair keyPair = new KeyPair(cert.getPublicKey(), (PrivateKey) key);
        return new CertificateKeyPair(alias, x509Chain, keyPair);
    }

    public CertificateKeyPair generateSelfSignedCertificate(String endpointId) throws GeneralSecurityException, IOException {
        endpointId.getClass();
        KeytoolHelper kh = new KeytoolHelper();
        KeyPair keyPair = kh.generateKeyPair("RSA", 2048);
        return generateSelfSignedCertificate(endpointId, keyPair);
    }

    private CertificateKeyPair generateSelfSignedCertificate(String endpointId, KeyPair keyPair) throws GeneralSecurityException, IOException {
        endpointId.getClass();

        KeytoolHelper kh = new KeytoolHelper();

        long now = System.currentTimeMillis();
        // Starting validity five minutes back lets a peer whose clock runs slightly behind accept
        // the certificate straight away.
        long begin = now - 5*60*1000L; // 5 minutes ago
        // 20*365*24*60*60 is 630,720,000, which still fits in an int, and multiplying by 1000L
        // then moves the result into long, giving 630,720,000,000 ms.
        long end = begin + 20 * 365*24*60*60*1000L; // 20 years after begin

        Extension subjectKeyIdentifier = new Extension(keyPair.getPublic(), false);
        subjectKeyIdentifier.SetExtensionIdentifierAsSubjectKey();

        X509Certificate certificate = (X509Certificate)
                kh.buildWithExtensions(
                        getCertificateSubject(endpointId),
                        new Date(begin),
                        new Date(end),
                        keyPair,
                        "SHA256WithRSA",
                        Collections.singletonList(subjectKeyIdentifier));

        CertificateKeyPair certPair = new CertificateKeyPair(certificate, keyPair);
        // Storing here saves the store immediately, so the new certificate replaces whatever entry
        // the alias held.
        setCertificateKeyPair(certPair);
        return certPair;
    }

    private void loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(type);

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
            // no store file yet: start with an empty store
            keyStore.load(null, password.toCharArray());
            if (log.isDebugEnabled()) {
                log.debug("Certificate store file not found: keystore="+file.getAbsolutePath(), e);
            }
        }

        // Assigned only after a successful load, so a failed load leaves the previous copy in
        // place.
        this.keyStore = keyStore;
    }

    private void saveKeyStore() throws GeneralSecurityException, IOException {
        File parent = file.getParentFile();
        // A bare file name has no parent, and in that case no directories are created.
        if (parent != null) {
            IO.mkdirs(parent);
        }

        // Opening the stream truncates the file, and the finally block closes it even when store
        // fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            keyStore.store(out, password.toCharArray());
        }
        finally {
            out.close();
        }
    }

    private String getCertificateId() {
        return certSubjectPrefix+"-id";
    }

    private String getCertificateSubject(String endpointId) {
        // Endpoint "42" with prefix "ucd-agent" gives "CN=ucd-agent-42", the form that
        // getEndpointID parses back to "42".
        return "CN="+certSubjectPrefix+"-"+endpointId;
    }
}
