/*
 * Creates keystore files, key pairs and self-signed X.509 certificates, switching on FIPS mode at
 * construction when it is requested. generateKeyStore initializes an empty keystore of the given
 * type and writes it to a file under the password. buildWithExtensions resolves the signature and
 * digest algorithms, converts the key pair into Bouncy Castle forms, and builds a v3 certificate
 * whose issuer and subject are both dName. It then adds each Extension and signs the certificate
 * with an RSA signer. The result is re-parsed into a standard java.security Certificate; build is
 * the same call with no extensions.
 */
package com.torrotix.air.keytool;

import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

/**
 * This Helper class provides an extendable set of methods 
 */
public class KeytoolHelper {

    /**
     * Creates a new instance of Keytool. Also enables FIPS mode if requested.
     */
    public KeytoolHelper() {

        // The check runs once per construction, before any key or certificate work done through
        // this object.
        if (FIPSHelper.isFipsRequested()) {
            FIPSHelper.enableFips();
        }
    }

    /**
     * Generates Keystore file using provided password
     * @param keyStoreType The type of keystore to store keys in.
     */
    public KeyStore generateKeyStore(File keyStoreFile, String keyStoreType, String keyStorePassword)
            throws GeneralSecurityException {
        try {
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream and null password initializes an empty keystore; store
            // would throw on an uninitialized keystore without this call.
            ks.load(null, null);
            // Any existing file at this path is overwritten.
            OutputStream fileStream = new FileOutputStream(keyStoreFile.getAbsolutePath());
            try {
                ks.store(fileStream, keyStorePassword.toCharArray());
            }
            finally {
                // Closing in finally releases the file handle even when store throws.
                fileStream.close();
            }
            return ks;
        }
        catch (NoSuchAlgorithmException e) {
            throw new GeneralSecurityException(
                "The algorithm type provided does not exist");
        }
        catch (Exception e) {
            // Every other failure, such as an unwritable path or a null password, is reported with
            // this one message.
            throw new GeneralSecurityException("Unable to create keystore");
        }
    }

    /**
     * Generates Public private key pair from algorithm and size
     */
    public KeyPair generateKeyPair(String algorithm, Integer keySize)
            throws GeneralSecurityException {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
            // A null keySize keeps the provider's default size for the algorithm.
            if(keySize != null) {
                keyGen.initialize(keySize);
            }
            return keyGen.generateKeyPair();
        }
        catch (NoSuchAlgorithmException e) {
            throw new GeneralSecurityException(
                "The algorithm type provided does not exist");
        }
    }

    /**
     * Provides means for extendable version of build using extensions
     */
    public Certificate buildWithExtensions(String dName, Date start, Date finish,
            KeyPair pair, String algorithmIdentifier, List<Extension> extensions)
            throws GeneralSecurityException {
        // A name such as SHA256withRSA maps to its signature algorithm, and the digest identifier
        // (SHA-256 here) is derived from that result.
        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder()
            .find(algorithmIdentifier);
        AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder()
            .find(sigAlgId);
        PrivateKey privKey = pair.getPrivate();
        PublicKey pubKey = pair.getPublic();
        try {
            // The private key is re-read from its encoded bytes into the lightweight parameter
            // form the Bc signer builder needs, and the public key from its SubjectPublicKeyInfo
            // encoding.
            AsymmetricKeyParameter asPrivKey = PrivateKeyFactory
                .createKey(privKey.getEncoded());
            SubjectPublicKeyInfo subPubKey = SubjectPublicKeyInfo
                .getInstance(pubKey.getEncoded());
            // The signer builder is RSA-specific, so the key pair and algorithmIdentifier must
            // both be RSA ones.
            ContentSigner sigGen = new BcRSAContentSignerBuilder(sigAlgId,
                digAlgId).build(asPrivKey);
            // Issuer and subject are the same name, so the certificate is self-signed. The serial
            // number is random with 64 bits of entropy, plus one so it is always positive.
            X509v3CertificateBuilder v3CertGen = new X509v3CertificateBuilder(
                new X500Name(dName), new BigInteger(64,
                    SecureRandomHelper.getSecureRandom()).add(BigInteger.ONE), start, finish, new X500Name(
                    dName), subPubKey);
            // A null list adds no extensions. Each extension's fields are passed as they are, so
            // an Extension on which SetExtensionIdentifierAsSubjectKey was never called reaches
            // here with a null identifier and value.
            if(extensions != null) {
                for (Extension extension : extensions) {
                    v3CertGen.addExtension(extension.getIdentifier(),
                        extension.isCritical(), extension.getValue());
                }
            }
            // Signs the certificate body with the private key through sigGen.
            X509CertificateHolder certHolder = v3CertGen.build(sigGen);
            org.bouncycastle.asn1.x509.Certificate certStructure = certHolder
                .toASN1Structure();
            // Re-parsing the DER encoding through the JCA factory turns the Bouncy Castle
            // structure into a standard Certificate for callers.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream certIS = new ByteArrayInputStream(certStructure
                .getEncoded());
            Certificate cert = cf.generateCertificate(certIS);
            certIS.close();
            return cert;
        }
        catch (IOException e) {
            // Raised by key parsing or by encoding the certificate.
            throw new GeneralSecurityException(
                "Unable to generate key parameters");
        }
        catch (OperatorCreationException e) {
            throw new GeneralSecurityException(
                "Unable to create content signer");
        }
    }

    /**
     * Calls the extension version of build with null for extensions
     */
    public Certificate build(String dName, Date start, Date finish,
            KeyPair pair, String algorithmIdentifier)
            throws GeneralSecurityException {
        // Passing null makes buildWithExtensions skip its extension loop.
        return buildWithExtensions(dName, start, finish, pair,
            algorithmIdentifier, null);
    }
}
