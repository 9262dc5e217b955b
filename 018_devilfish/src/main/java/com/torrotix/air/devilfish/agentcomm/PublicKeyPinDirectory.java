package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.ObjectUtil;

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
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Base32;
import org.apache.log4j.Logger;

/**
 * Stores one pinned certificate per host, each in a PEM file "<hostKey>.crt" under the directory.
 * Loaded pins are cached through soft references. The most recently requested pins are also held
 * strongly, so the collector cannot clear them.
 */
public class PublicKeyPinDirectory {

  private static final Logger log = Logger.getLogger(PublicKeyPinDirectory.class);


  /**
   * PEM certificate begin boundary.
   *
   * @see #saveCertificate(File, String)
   * @see #loadCertificate(File)
   */
  private static final String PEM_BEGIN_CERT = "-----BEGIN CERTIFICATE-----";


  /**
   * PEM certificate end boundary.
   *
   * @see #saveCertificate(File, String)
   * @see #loadCertificate(File)
   */
  private static final String PEM_END_CERT = "-----END CERTIFICATE-----";


  /**
   * Maximum length of a PEM encoded data line.
   *
   * @see #saveCertificate(File, String)
   */
  private static final int PEM_LINE_LENGTH = 64;


  /**
   * Number of pins held strongly by lruList. Any other cached pin may be cleared under memory
   * pressure and then reloaded from disk.
   */
  private static final int LRU_LIST_SIZE = 2;


  private final File directory;

  private final CertificateFactory x509CertificateFactory;

  private final Base64Codec base64Codec;


  /**
   * Creates a new instance based on a directory.
   *
   * @param directory the base directory for storing certificate files.
   */
  public PublicKeyPinDirectory(File directory) {
    this(directory, getX509CertificateFactory(), new Base64Codec());
  }


  /**
   * Creates a new instance specifying required dependencies.
   *
   * @param directory the base directory for storing certificate files.
   * @param x509CertificateFactory the certificate codec.
   * @param base64Codec the Base64 string format codec.
   */
  /* package */ PublicKeyPinDirectory(File directory, CertificateFactory x509CertificateFactory, Base64Codec base64Codec) {
    directory.getClass();
    x509CertificateFactory.getClass();
    base64Codec.getClass();

    this.directory = directory;
    this.x509CertificateFactory = x509CertificateFactory;
    this.base64Codec = base64Codec;
    this.refq = new ReferenceQueue<>();
    this.host2pin = new HashMap<>();
    this.lruList = new ArrayDeque<>(LRU_LIST_SIZE);
  }


  /**
   * This private constructor is intended to assist with the creation of dummy instances.
   *
   * @see #createDummyInstance()
   */
  private PublicKeyPinDirectory() {
    // Leaves every field null. The only subclass, in createDummyInstance, overrides getPinForHost,
    // so these fields are never read.
    this.directory = null;
    this.x509CertificateFactory = null;
    this.base64Codec = null;
    this.refq = null;
    this.host2pin = null;
    this.lruList = null;
  }


  private final ReferenceQueue<Pin> refq;
  private final Map<HostKey, PinnableReference> host2pin;
  private final Deque<Pin> lruList;


  /**
   * Returns the same Pin object for a host while it stays reachable. If the host has no file, the
   * pin's certificate is null. A null host throws NullPointerException from HostKey.
   */
  public PublicKeyPin getPinForHost(String host) {
    final HostKey key = new HostKey(host);
    Pin pin;
    synchronized (host2pin) {
      // Service the reference queue first to ensure we release any references on our map.
      {
        PinnableReference ref;
        // Drops map entries whose pins were collected, so dead references do not pile up in
        // host2pin.
        while ((ref = (PinnableReference) refq.poll()) != null) {
          if (host2pin.get(ref.getKey()) == ref) {
            host2pin.remove(ref.getKey());
          }
        }
      }

      PinnableReference ref = host2pin.get(key);
      // Reloads from disk when there is no entry or its pin has been cleared.
      if (ref == null || (pin = ref.get()) == null) {
        final File certificateFile = createFileForHost(key);
        final String certificate = loadCertificate(certificateFile);
        pin = new Pin(certificateFile, certificate);
        ref = new PinnableReference(key, pin, refq);
        host2pin.put(key, ref);
      }

      // Add pin to the LRU list.
      if (lruList.peekFirst() != pin) {
        if (!lruList.remove(pin)) {
          while (lruList.size() >= LRU_LIST_SIZE) lruList.removeLast();
        }
        lruList.addFirst(pin);
      }
    }
    return pin;
  }


  /**
   * Takes the bare Base64 body without the boundary lines. The body is validated before the file
   * is opened, so invalid data never overwrites an existing file.
   */
  private void saveCertificate(final File certificateFile, final String certificate) {
    if (!isValidCertificateData(certificate)) {
      throw new RuntimeException("certficate data is not valid");
    }

    // Write out certificate in PEM format.
    final File file = certificateFile.getAbsoluteFile();
    try {
      log.info("Saving pin certificate to disk: file=" + certificateFile.getAbsolutePath());
      IO.mkdirs(file.getParentFile());
      // Written as ASCII, the character set PEM uses.
      Writer out = IO.openOutputText(file, IO.ascii());
      try {
        out.write(PEM_BEGIN_CERT);
        out.write("\n");

        final char[] chars = certificate.toCharArray();
        // Splits the body into 64-character lines. A 1000-character body gives 15 full lines and
        // one line of 40.
        for (int start = 0; start < chars.length; ) {
          final int end = Math.min(start + PEM_LINE_LENGTH, chars.length);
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


  /**
   * Returns the trimmed lines between the PEM boundaries, joined into one string. Lines before the
   * begin boundary are ignored. With no end boundary, every remaining line is taken. Data that
   * fails validation causes the file to be deleted and null to be returned.
   */
  private String loadCertificate(File certificateFile) {
    final File file = certificateFile.getAbsoluteFile();

    // Load certificate in PEM format.
    boolean betweenBoundaries = false;
    try {
      log.info("Loading pin certificate from disk: file=" + file.getAbsolutePath());
      BufferedReader in = IO.openInputText(file, IO.ascii());
      try {
        final StringBuilder builder = new StringBuilder();
        for (String line; (line = in.readLine()) != null; ) {
          line = line.trim();
          if (!betweenBoundaries) {
            if (line.equals(PEM_BEGIN_CERT)) {
              betweenBoundaries = true;
            }
          }
          else {
            if (line.equals(PEM_END_CERT)) {
              break;
            }
            builder.append(line);
          }
        }

        String certificate = builder.toString();
        if (!isValidCertificateData(certificate)) {
          log.info("Removing corrupt certificate file: file=" + file.getAbsolutePath());
          certificate = null;
          IO.delete(certificateFile);
        }

        return certificate;
      }
      finally {
        in.close();
      }
    } catch (FileNotFoundException e) {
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


  private File createFileForHost(final HostKey key) {
    // The key string becomes the file name, so HostKey encoding must produce only file-name-safe
    // characters.
    return new File(directory, key + ".crt");
  }


  /**
   * Valid only if the string decodes from Base64 and parses as a certificate. Null or any
   * exception gives false.
   */
  private boolean isValidCertificateData(String s) {
    if (s != null) {
      try {
        final byte[] bytes = base64Codec.decodeFromString(s);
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
   * Creates an instance whose pins store nothing.
   *
   * @return a dummy instance.
   */
  public static PublicKeyPinDirectory createDummyInstance() {
    // Getters return 0 or null, and setters discard their values, so nothing reaches disk.
    return new PublicKeyPinDirectory() {
      @Override
      public PublicKeyPin getPinForHost(String host) {
        return new PublicKeyPin() {
          public void setPinnedPublicKeyModifiedDate(long pinnedPublicKeyLastModified) {
          }

          public void setPinnedPublicKeyCertificateModifiedDate(long pinnedPublicKeyCertificateLastModified) {
          }

          public void setPinnedPublicKeyCertificate(String pinnedPublicKeyCertificate) {
          }

          public long getPinnedPublicKeyModifiedDate() {
            return 0;
          }

          public long getPinnedPublicKeyCertificateModifiedDate() {
            return 0;
          }

          public String getPinnedPublicKeyCertificate() {
            return null;
          }
        };
      }
    };
  }


  /**
   * Creates a X509 certificate factory.
   */
  private static CertificateFactory getX509CertificateFactory() {
    try {
      // Any CertificateException is rethrown unchecked, so the public constructor declares no
      // checked exception.
      return CertificateFactory.getInstance("x509");
    }
    catch (CertificateException e) {
      throw new RuntimeException("cannot create x509 certificate factory", e);
    }
  }


  // inner classes
  // =============

  /**
   * @see PublicKeyPinDirectory#createFileForHost(HostKey)
   * @see #isProperHostKeyName(java.lang.String)
   */
  /* package */ static class HostKey {

    private final String host;


    /**
     * Determines if a string is a proper encoded host name.
     *
     * @param name the host key name to check.
     * @return
     *    <code>true</code> if the name is a proper encoded host key name.
     */
    /* package */ static boolean isProperHostKeyName(String name) {
      // True only for the canonical encoded form. "Host1.lan" fails because encoding lowercases it
      // to "host1.lan".
      return name.equals(encode(decode(name)));
    }


    HostKey(final String host) {
      host.getClass();
      this.host = encode(host);
    }

    HostKey(final File file) {
      file.getClass();
      // Normalises a file name by decoding and re-encoding it, so an uppercase name yields the
      // same key as its lowercase form.
      this.host = encode(decode(file.getName()));
    }

    @Override
    public String toString() {
      return this.host;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj instanceof HostKey) {
        return this.host.equals(((HostKey) obj).host);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return this.host.hashCode();
    }


    /**
     * Encodes a host name into a string suitable to be used as a
     * file-name-key.
     *
     * <ol>
     * <li>If the host name is only composed of safe characters, then
     *     lowercase the host name using the US locale and use it as the
     *     hostKey.</li>
     * <li>Otherwise if the punycode encoding of the host name
     *      ({@link IDN#toASCII(String)}) is only composed of safe
     *      characters, then prepend an underscore ({@code _}) and use that
     *      as the hostKey (after lowercasing).</li>
     * <li>Otherwise, perform a Base32 encoding of the UTF-8 bytes of the
     *     host name, remove any padding ({@code =} characters), and
     *     prepend an underscore ({@code _}) and use that as the hostKey
     *     (after lowercasing).</li>
     * </ol>
     *
     * <p>This method is the inverse of {@link #decode(java.lang.String)}
     * except that decode can handle encoded names that were not lowercased.</p>
     *
     * @param host the non-null host name to encode.
     * @return the encoded hostKey for the host name.
     *
     * @throws NullPointerException
     *    if {@code host} is {@code null}
     *
     * @see #decode(java.lang.String)
     */
    private static String encode(final String host) {
      // Use host name as is (if possible).
      final boolean safe = isSafe(host);
      // '_' is never a safe character, so a plain key cannot start with '_'. That keeps plain keys
      // apart from the encoded forms, which always start with '_'.
      if (safe) {
        // Host names are case-insensitive, so lowercase them.
        return host.toLowerCase(Locale.US);
      }

      // Find out if the punycode encoded name is safe for our keys.
      try {
        // IDN.toASCII throws IllegalArgumentException for input it cannot convert; the code then
        // falls back to Base32.
        final String puny = IDN.toASCII(host);
        if (isSafe(puny)) {
          return "_" + puny.toLowerCase(Locale.US);
        }
      }
      catch (IllegalArgumentException e) {
        if (log.isDebugEnabled()) {
          log.debug("Cannot encode host in punycode: host=" + host);
        }
      }

      // Base32 encode the UTF-8 bytes of the host name (thereby
      // preserving the input characters).
      final byte[] bytes = host.getBytes(Charset.forName("UTF8"));
      // Base32 with the hex alphabet (0-9, A-V) yields only safe characters. The '=' padding is
      // stripped: 3 bytes encode to 5 characters plus 3 '='.
      final Base32 b32 = new Base32(true);
      String encoded = b32.encodeToString(bytes);
      final int index = encoded.indexOf('=');
      if (index != -1) {
        encoded = encoded.substring(0, index);
      }
      return "_" + encoded.toLowerCase(Locale.US);
    }


    /**
     * Decodes a key into a host name.
     *
     * @param name the non-null key name to decode.
     * @return the decoded host name.
     *
     * @throws NullPointerException
     *    if {@code name} is {@code null}
     *
     * @see #encode(java.lang.String)
     */
    private static String decode(String name) {
      // Use name as is if it does not have an encoded prefix.
      if (!name.startsWith("_")) return name;
      name = name.substring(1);

      // The Base32 hex alphabet has no 'x', so "xn--" can only come from the punycode branch.
      if (name.contains("xn--")) {
        // If name was punycode encoded, then use the unicode name.
        return IDN.toUnicode(name);
      }
      else {
        // Decode the Base32 encoded UTF-8 name.
        final Base32 b = new Base32(true);
        // Uppercases first, because encode lowercased the Base32 text.
        final byte[] bytes = b.decode(name.toUpperCase(Locale.US));
        return new String(bytes, Charset.forName("UTF8"));
      }
    }

    /**
     * Determines whether an entire string contains only safe characters.
     *
     * @param s the string to check.
     * @return {@code true}, if all characters in the string are safe.
     */
    private static boolean isSafe(final String s) {
      final int len = s.length();
      for (int i = 0; i < len; i++) {
        if (!isSafe(s.charAt(i), i, len)) {
          return false;
        }
      }
      return true;
    }


    /**
     * Determines if a character is a safe (filesystem character).
     *
     * <ul>
     * <li>Letters {@code A-Z} and {@code a-z} are always safe.</li>
     * <li>Digits {@code 0-9} are always safe.</li>
     * <li>Dot (<code>.</code>) and hyphen (<code>-</code>) characters are safe
     *     for all positions except the first and last character in a string.</li>
     * </ul>
     */
    private static boolean isSafe(final char c, final int i, final int len) {
      // Only ASCII letters and digits, plus interior '.' and '-'. "a.b" is safe; ".ab" and "ab-"
      // are not.
      return (c >= 'A' && c <= 'Z') ||
             (c >= 'a' && c <= 'z') ||
             (c >= '0' && c <= '9') ||
             (c == '.' && i != 0 && i != len - 1) ||
             (c == '-' && i != 0 && i != len - 1);
    }
  }


  /* package */ static class PinnableReference extends SoftReference<Pin> {
    private final HostKey key;

    PinnableReference(HostKey key, Pin pin, ReferenceQueue<Pin> queue) {
      super(pin, queue);
      this.key = key;
    }

    HostKey getKey() {
      return this.key;
    }
  }


  /**
   * @see PinnableReference
   */
  /* package */ class Pin implements PublicKeyPin {

    private final File certificateFile;
    private String certificate;


    Pin(File certificateFile, String certificate) {
      this.certificateFile = certificateFile;
      this.certificate = certificate;
    }


    public synchronized String getPinnedPublicKeyCertificate() {
      return this.certificate;
    }


    /**
     * @see PublicKeyPinDirectory#saveCertificate(java.io.File, java.lang.String)
     * @see PublicKeyPinDirectory#removeCertificate(java.io.File)
     */
    public synchronized void setPinnedPublicKeyCertificate(String pinnedPublicKeyCertificate) {
      // Null-safe comparison; an unchanged value does no disk IO. A non-null value is saved, and
      // null deletes the file.
      if (!ObjectUtil.isEqual(this.certificate, pinnedPublicKeyCertificate)) {
        if (pinnedPublicKeyCertificate != null) {
          saveCertificate(this.certificateFile, pinnedPublicKeyCertificate);
        }
        else {
          removeCertificate(this.certificateFile);
        }

        this.certificate = pinnedPublicKeyCertificate;
      }
    }


    /**
     * Modification dates are not stored: the getters always return 0 and the setters ignore their
     * argument.
     */
    public long getPinnedPublicKeyModifiedDate() {
      return 0;
    }


    public void setPinnedPublicKeyModifiedDate(long pinnedPublicKeyLastModified) {
    }


    public long getPinnedPublicKeyCertificateModifiedDate() {
      return 0;
    }

    public void setPinnedPublicKeyCertificateModifiedDate(long pinnedPublicKeyCertificateLastModified) {
    }
  }
}
