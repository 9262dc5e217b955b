/*
 * Stores pinned certificates as one file per host under a directory and hands out a PublicKeyPin
 * for each host. getPinForHost turns the host into a HostKey, whose encoded text names the file.
 * It reuses a Pin held through a soft reference in host2pin or loads the file, and it keeps the
 * most recent Pins strongly reachable in lruList so they are not collected. Pin setters write or
 * delete the file through saveCertificate and removeCertificate, which write PEM text, while
 * loadCertificate reads the body between the boundary lines and deletes files that do not parse as
 * a certificate. host2pin and lruList are only touched while holding the host2pin lock.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.IDN;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.binary.Base32;
import org.apache.log4j.Logger;

/**
 * Implements the public key pinning storage. The
 * primary interface of this class is an implementation of the {@link PublicKeyPin}
 * interface. Implementations of that interface are obtained by calling the
 * {@link #getPinForHost(String)} method. This class stores the certificate
 * data on disk.<br>
 * <br>
 * This class manages a directory of files. File names encode the host name.
 * Only a subset of possible host names can be encoded directly. Also, directory
 * traversal attacks need to be eliminated. Encoding a hostname follows these
 * steps until the result can be reproduced by the following algorithm:<br>
 * - try punycode encoding and appending a prefix<br>
 * - try base32 encoding and append a prefix<br>
 *
 * @see PublicKeyPin
 */
public class PublicKeyPinDirectory {
    private static final Logger log = Logger.getLogger(PublicKeyPinDirectory.class);
    private static final String PEM_BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_END_CERT = "-----END CERTIFICATE-----";
    private static final int PEM_LINE_LENGTH = 64;
    /**
     * Number of Pins held strongly; any other Pin is reachable only through its soft reference, so
     * it may be collected and later reloaded from disk.
     */
    private static final int LRU_LIST_SIZE = 2;

    private final File directory;
    private final CertificateFactory x509CertificateFactory;
    private final Base64Codec base64Codec;
    /**
     * The collector enqueues PinnableReferences here once it clears them, so getPinForHost can
     * drop the stale map entries.
     */
    private final ReferenceQueue<Pin> refq;
    private final Map<HostKey, PinnableReference> host2pin;
    private final Deque<Pin> lruList;

    private static CertificateFactory getX509CertificateFactory() {
        try {
            // The checked CertificateException is wrapped so the convenience constructor can call
            // this inline.
            return CertificateFactory.getInstance("x509");
        }
        catch (CertificateException e) {
            throw new RuntimeException("cannot create x509 certificate factory", e);
        }
    }

    /**
     * Creates a pin instance that does not do any pinning.
     * @return the instance.
     */
    public static PublicKeyPinDirectory createDummyInstance() {
        // Built with the private constructor, so every field is null; overriding getPinForHost
        // keeps those fields from being used, and each returned pin ignores writes and reports a
        // null certificate and dates of 0.
        return new PublicKeyPinDirectory() {
            @Override
            public PublicKeyPin getPinForHost(String host) {
                return new PublicKeyPin() {
                    @Override
                    public void setPinnedPublicKeyModifiedDate(long pinnedPublicKeyLastModified) {
                        // ignore
                    }

                    @Override
                    public void setPinnedPublicKeyCertificateModifiedDate(long pinnedPublicKeyCertificateLastModified) {
                        // ignore
                    }

                    @Override
                    public void setPinnedPublicKeyCertificate(String pinnedPublicKeyCertificate) {
                        // ignore
                    }

                    @Override
                    public long getPinnedPublicKeyModifiedDate() {
                        return 0;
                    }

                    @Override
                    public long getPinnedPublicKeyCertificateModifiedDate() {
                        return 0;
                    }

                    @Override
                    public String getPinnedPublicKeyCertificate() {
                        return null;
                    }
                };
            }
        };
    }

    /**
     * Convenience constructor equivalent to calling:<br>
     * <code>this(directory, getX509CertificateFactory(), new Base64Codec());</code>
     */
    public PublicKeyPinDirectory(File directory) {
        this(directory, getX509CertificateFactory(), new Base64Codec());
    }

    /**
     * Constructor
     * @param directory the directory for pinned certificate files
     * @param x509CertificateFactory the certificate factory instance required to validate stored certificates
     * @param base64Codec the codec required to translate from textual form to binary
     */
    PublicKeyPinDirectory(File directory, CertificateFactory x509CertificateFactory,
            Base64Codec base64Codec)
    {
        // Each getClass call throws NullPointerException for a null argument before any field is
        // assigned.
        directory.getClass(); // enforce non-null
        x509CertificateFactory.getClass(); // enforce non-null
        base64Codec.getClass(); // enforce non-null
        this.directory = directory;
        this.x509CertificateFactory = x509CertificateFactory;
        this.base64Codec = base64Codec;
        this.refq = new ReferenceQueue<Pin>();
        this.host2pin = new HashMap<HostKey, PinnableReference>();
        this.lruList = new ArrayDeque<Pin>(LRU_LIST_SIZE);
    }

    /**
     * Used only by createDummyInstance, whose override never reaches the null fields.
     */
    private PublicKeyPinDirectory() {
        // used for creating a dummy instance
        directory = null;
        x509CertificateFactory = null;
        base64Codec = null;
        refq = null;
        host2pin = null;
        lruList = null;
    }

    /**
     * Returns the implementation of {@link PublicKeyPin} for the named host.
     * This may result in loading a pin store from the disk. Loaded pin storage
     * is kept in a LRU list. Reasonably cheap to call.
     *
     * @param host the host name
     * @return the pin storage instance for the named host
     */
    public PublicKeyPin getPinForHost(String host) {
        HostKey key = new HostKey(host);
        Pin pin;

        synchronized(host2pin) {
            // Remove all cleared references
            PinnableReference ref;
            // The identity check matters because a newer reference for the same key may already
            // have replaced the cleared one in the map; removing by key alone would drop that live
            // entry.
            while ((ref = (PinnableReference) refq.poll()) != null) {
                if (host2pin.get(ref.getKey()) == ref) {
                    host2pin.remove(ref.getKey());
                }
            }

            // Either use an existing pin or load it from disk.
            ref = host2pin.get(key);
            // Reloads when there is no entry or when its Pin has been collected; otherwise pin is
            // set by ref.get() inside the condition. Loading under the lock means concurrent
            // callers for one host share a single Pin, whose certificate is null when no valid
            // file exists.
            if (ref == null || (pin = ref.get()) == null) {
                File certificateFile = createFileForHost(key);
                String certificate = loadCertificate(certificateFile);
                pin = new Pin(certificateFile, certificate);
                ref = new PinnableReference(key, pin, refq);
                host2pin.put(key, ref);
            }

            // Update the LRU list
            if (lruList.peekFirst() != pin) {
                if (!lruList.remove(pin)) {
                    while (lruList.size() >= LRU_LIST_SIZE) {
                        lruList.removeLast();
                    }
                }
                lruList.addFirst(pin);
            }
        }

        // Returned outside the lock; reads and writes of the certificate synchronize on the Pin
        // itself.
        return pin;
    }

    private void saveCertificate(File certificateFile, String certificate) {
        // Validation comes first, so bad data throws before the existing file is touched.
        if (!isValidCertificateData(certificate)) {
            throw new RuntimeException("certficate data is not valid");
        }

        // Convert BASE64 MIME encoding into PEM aka openssl format by wrapping
        // text at fixed width.
        File file = certificateFile.getAbsoluteFile();
        try {
            log.info("Saving pin certificate to disk: file=" + certificateFile.getAbsolutePath());
            IO.mkdirs(file.getParentFile());
            Writer out = IO.openOutputText(file, StandardCharsets.US_ASCII);
            try {
                out.write(PEM_BEGIN_CERT);
                out.write("\n");
                // The body is split into 64-character lines, each followed by a newline; for
                // example, 150 characters give lines of 64, 64 and 22.
                char[] chars = certificate.toCharArray();
                int start = 0;
                while (start < chars.length) {
                    int end = Math.min(start + PEM_LINE_LENGTH, chars.length);
                    out.write(chars, start, end - start);
                    start = end;
                    out.write("\n");
                }
                out.write(PEM_END_CERT);
                out.write("\n");
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            throw new RuntimeException("file IO error: " + file.getAbsolutePath(), e);
        }
    }

    private String loadCertificate(File certificateFile) {
        File file = certificateFile.getAbsoluteFile();
        try {
            log.info("Loading pin certificate from disk: file=" + file.getAbsolutePath());
            // Lines before the begin marker are skipped; after it, trimmed lines are appended
            // until the end marker, or until end of file if that marker is missing.
            boolean betweenBoundaries = false;
            BufferedReader in = IO.openInputText(file, StandardCharsets.US_ASCII);
            try {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (!betweenBoundaries) {
                        if (line.equals(PEM_BEGIN_CERT)) {
                            betweenBoundaries = true;
                        }
                        continue;
                    }
                    else if (line.equals(PEM_END_CERT)) {
                        break;
                    }
                    builder.append(line);
                }
                String certificate = builder.toString();

                // Remove corrupt files.
                if (!isValidCertificateData(certificate)) {
                    log.info("Removing corrupt certificate file: file="
                            + file.getAbsolutePath());
                    certificate = null;
                    IO.delete(certificateFile);
                }
                return certificate;
            }
            finally {
                in.close();
            }
        }
        catch (FileNotFoundException e) {
            // A missing file simply means no pin is stored for this host.
            return null;
        }
        catch (IOException e) {
            throw new RuntimeException("file IO error: " + file.getAbsolutePath(), e);
        }
    }

    private void removeCertificate(File certificateFile) {
        log.info("Removing pin certificate from disk: file=" + certificateFile.getAbsolutePath());
        try {
            IO.delete(certificateFile);
        }
        catch (IOException e) {
            throw new RuntimeException("file IO error", e);
        }
    }

    private File createFileForHost(HostKey key) {
        // An encoded key holds only letters, digits, inner dots and dashes, or a leading
        // underscore, so the file name never contains a path separator.
        return new File(directory, key + ".crt");
    }

    private boolean isValidCertificateData(String s) {
        // A null string is invalid without decoding; any exception from Base64 decoding or
        // certificate parsing also counts as invalid.
        if (s != null) {
            try {
                byte[] bytes = base64Codec.decodeFromString(s);
                x509CertificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
                return true;
            }
            catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Invalid certificate data cause exception", e);
                }
            }
        }
        return false;
    }

    /**
     * Carries its key so a cleared reference polled from the queue can be matched back to its map
     * entry.
     */
    static class PinnableReference extends SoftReference<Pin> {
        private final HostKey key;

        PinnableReference(HostKey key, Pin pin, ReferenceQueue<Pin> queue) {
            super(pin, queue);
            this.key = key;
        }

        HostKey getKey() {
            return key;
        }
    }

    static class HostKey {
        private final String host;

        /**
         * True only for names that are already canonical, meaning decode followed by encode gives
         * them back; "Example.com" fails because encode lowercases it.
         */
        static boolean isProperHostKeyName(String name) {
            return name.equals(encode(decode(name)));
        }

        HostKey(String host) {
            host.getClass(); // null check
            this.host = encode(host);
        }

        /**
         * Normalizes the file name by decoding and then encoding it again.
         */
        HostKey(File file) {
            file.getClass(); // null check
            this.host = encode(decode(file.getName()));
        }

        @Override
        public String toString() {
            return host;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof HostKey) {
                return host.equals(((HostKey) obj).host);
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return host.hashCode();
        }

        /**
         * Safe names are only lowercased, so "Host-1.Example" becomes "host-1.example". Otherwise
         * a safe punycode form is used if there is one, and failing that the Base32 hex form of
         * the UTF-8 bytes with padding removed. Both of those get a "_" prefix; "_" is never a
         * safe character, so prefixed names cannot clash with plain ones. Example: host "_" is
         * 0x5F, which encodes to "BS======", giving "_bs".
         */
        private static String encode(String host) {
            boolean safe = isSafe(host);
            if (safe) {
                return host.toLowerCase(Locale.US);
            }
            else {
                try {
                    String puny = IDN.toASCII(host);
                    if (isSafe(puny)) {
                        return "_" + puny.toLowerCase(Locale.US);
                    }
                }
                catch (IllegalArgumentException e) {
                    // ignore: this exception arises from IDN invalid character exceptions
                    if (log.isDebugEnabled()) {
                        log.debug("Cannot encode host in punycode: host=" + host);
                    }
                }
                byte[] bytes = host.getBytes(Charset.forName("UTF8"));
                Base32 b32 = new Base32(true);
                String s = b32.encodeToString(bytes);
                int i = s.indexOf('=');
                if (i != -1) {
                    s = s.substring(0, i);
                }
                return "_" + s.toLowerCase(Locale.US);
            }
        }

        /**
         * Names without the prefix are returned as they are. Base32 hex output never contains '-',
         * so "xn--" marks the punycode form; anything else is uppercased back into the Base32
         * alphabet and decoded as UTF-8, so "_bs" returns "_".
         */
        private static String decode(String name) {
            if (!name.startsWith("_")) {
                return name;
            }
            name = name.substring(1);
            if (name.contains("xn--")) {
                return IDN.toUnicode(name);
            }
            else {
                Base32 b = new Base32(true);
                byte[] bytes = b.decode(name.toUpperCase(Locale.US));
                return new String(bytes, Charset.forName("UTF8"));
            }
        }

        private static boolean isSafe(String s) {
            int len = s.length();

            for (int i = 0; i < len; i++) {
                if (!isSafe(s.charAt(i), i, len)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Dots and dashes are allowed only in inner positions, so a safe name cannot begin with
         * '.' or '-' and cannot end with either.
         */
        private static boolean isSafe(char c, int i, int len) {
            return (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || (c == '.' && i != 0 && i != len - 1)
                    || (c == '-' && i != 0 && i != len - 1);
        }
    }

    /**
     * A non-static inner class, so it can call the enclosing directory's save and remove methods;
     * certificate mirrors what the file holds.
     */
    class Pin implements PublicKeyPin {
        private final File certificateFile;
        private String certificate;

        Pin(File certificateFile, String certificate) {
            this.certificateFile = certificateFile;
            this.certificate = certificate;
        }

        @Override
        public synchronized String getPinnedPublicKeyCertificate() {
            return certificate;
        }

        @Override
        public synchronized void setPinnedPublicKeyCertificate(String pinnedPublicKeyCertificate) {
            // The file changes only when the value changes: null deletes it, anything else
            // rewrites it. The file is written before the field, so a save that throws leaves the
            // field unchanged.
            if (!Objects.equals(certificate, pinnedPublicKeyCertificate)) {
                if (pinnedPublicKeyCertificate != null) {
                    saveCertificate(certificateFile, pinnedPublicKeyCertificate);
                } else {
                    removeCertificate(certificateFile);
                }
                this.certificate = pinnedPublicKeyCertificate;
            }
        }

        /**
         * Modification dates are not stored, and both date getters return 0.
         */
        @Override
        public void setPinnedPublicKeyModifiedDate(long pinnedPublicKeyLastModified) {
            // unsupported in this implementation
        }

        @Override
        public void setPinnedPublicKeyCertificateModifiedDate(long pinnedPublicKeyCertificateLastModified) {
            // unsupported in this implementation
        }

        @Override
        public long getPinnedPublicKeyModifiedDate() {
            return 0;
        }

        @Override
        public long getPinnedPublicKeyCertificateModifiedDate() {
            return 0;
        }
    }
}
