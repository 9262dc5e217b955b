// Stand-in for the z/OS JZOS ZFile: datasets are files under the folder named by -Djzos.root or $JZOS_ROOT, a PDS is a folder of member files.
package com.ibm.jzos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ZFile {

    /** Record format bits as the callers test them: V means each record starts with a 4-byte length. */
    static final int RECFM_F = 1, RECFM_V = 2, RECFM_B = 4, RECFM_U = 8;

    private static final Map<String, String> DD_NAMES = new ConcurrentHashMap<>();
    private static final AtomicInteger DD_COUNT = new AtomicInteger();

    private final String dsn;
    private final File file;

    public ZFile(String name, String options) throws ZFileException {
        this(name, options, 0);
    }

    /**
     * Options and flags are ignored in this stub: it only checks that the file exists and reads it
     * through getInputStream, whereas JZOS opens the dataset in the fopen mode the options name.
     */
    public ZFile(String name, String options, int flags) throws ZFileException {
        dsn = resolve(name);
        file = fileOf(dsn);
        if (!file.isFile()) {
            throw new ZFileException("open failed: " + name, dsn, "EDC5049I The specified file name could not be located.");
        }
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public String getActualFilename() {
        return dsn;
    }

    public int getRecfmBits() {
        int bits = 0;
        for (char c : attributes(dsn).getProperty("recfm").toCharArray()) {
            bits |= c == 'F' ? RECFM_F : c == 'V' ? RECFM_V : c == 'B' ? RECFM_B : c == 'U' ? RECFM_U : 0;
        }
        return bits;
    }

    public int getLrecl() {
        return Integer.parseInt(attributes(dsn).getProperty("lrecl"));
    }

    /**
     * Does nothing in this stub, while JZOS releases the open file here; each stream from
     * getInputStream is closed on its own.
     */
    public void close() throws ZFileException {
    }

    public static String getDefaultHLQ() {
        // This stub takes the JVM's user.name in upper case, while JZOS asks z/OS for the user's
        // high-level qualifier.
        return System.getProperty("user.name").toUpperCase();
    }

    public static String getSlashSlashQuotedDSN(String name, boolean fullyQualified) {
        return fullyQualified ? "//'" + name + "'" : "//" + name;
    }

    public static String getFullyQualifiedDSN(String name) {
        return getFullyQualifiedDSN(name, false);
    }

    public static String getFullyQualifiedDSN(String name, boolean quoted) {
        String fullName = resolve(name);
        return quoted ? "'" + fullName + "'" : fullName;
    }

    public static String allocDummyDDName() {
        // This stub only numbers a name, SYS00001 on the first call, and allocates nothing, so a
        // //DD: name built from it is missing from DD_NAMES and resolve throws; JZOS allocates a
        // DUMMY DD.
        return String.format("SYS%05d", DD_COUNT.incrementAndGet());
    }

    /** Handles "alloc fi(dd) da(dsn) [new|old|shr|mod] [dsorg() dir() recfm() lrecl() blksize() vol()]" and "free fi(dd)". */
    public static void bpxwdyn(String request) {
        Map<String, String> keys = parseKeywords(request);
        String dd = keys.getOrDefault("FI", "").toUpperCase();
        if (keys.containsKey("FREE")) {
            DD_NAMES.remove(dd);
            return;
        }
        if (!keys.containsKey("ALLOC") || !keys.containsKey("DA")) {
            throw new RcException("BPXWDYN request not supported: " + request, 20);
        }
        String dsn = keys.get("DA").replace("'", "").trim().toUpperCase();
        File base = fileOf(base(dsn));
        if (keys.containsKey("NEW")) {
            if (base.exists() && member(dsn) == null) {
                throw new RcException("Data set " + dsn + " already exists", 0x4704);
            }
            if (!base.exists()) {
                boolean pds = member(dsn) != null || "PO".equalsIgnoreCase(keys.get("DSORG"))
                        || Integer.parseInt(keys.getOrDefault("DIR", "0").trim()) > 0;
                Properties attributes = new Properties();
                attributes.setProperty("dsorg", pds ? "PO" : "PS");
                attributes.setProperty("recfm", keys.getOrDefault("RECFM", "F,B").replace(",", "").toUpperCase());
                attributes.setProperty("lrecl", keys.getOrDefault("LRECL", "80").trim());
                attributes.setProperty("blksize", keys.getOrDefault("BLKSIZE", "0").trim());
                attributes.setProperty("volser", keys.getOrDefault("VOL", "ZEMU01").toUpperCase());
                try {
                    if (pds ? !base.mkdirs() : !base.createNewFile()) {
                        throw new IOException("cannot create " + base);
                    }
                    try (OutputStream out = new FileOutputStream(attributeFile(base(dsn)))) {
                        attributes.store(out, null);
                    }
                    if (member(dsn) != null) {
                        fileOf(dsn).createNewFile();
                    }
                }
                catch (IOException e) {
                    throw new RcException("Allocation of " + dsn + " failed: " + e.getMessage(), 0x4700);
                }
            }
        }
        else if (!base.exists()) {
            throw new RcException("Data set " + dsn + " not in catalog", 0x1708);
        }
        DD_NAMES.put(dd, dsn);
    }

    public static boolean dsExists(String name) throws ZFileException {
        return fileOf(resolve(name)).exists();
    }

    public static boolean exists(String name) throws ZFileException {
        return name.startsWith("//") ? dsExists(name) : new File(name).exists();
    }

    public static void remove(String name) throws ZFileException {
        String dsn = resolve(name);
        File file = fileOf(dsn);
        if (!file.exists()) {
            throw new ZFileException("remove failed: " + name, dsn, "EDC5049I The specified file name could not be located.");
        }
        if (file.isDirectory()) {
            for (File member : file.listFiles()) {
                member.delete();
            }
        }
        if (!file.delete()) {
            throw new ZFileException("remove failed: " + name, dsn, "EDC5111I Permission denied.");
        }
        if (member(dsn) == null) {
            attributeFile(dsn).delete();
        }
    }

    public static DSCB[] readDSCBChain(String name, String volser) {
        String dsn = base(resolve(name));
        Properties attributes = attributes(dsn);
        if (!fileOf(dsn).exists() || !attributes.getProperty("volser").equalsIgnoreCase(volser)) {
            throw new RcException("No format 1 DSCB for " + dsn + " on " + volser, 8);
        }
        int recfm = 0;
        for (char c : attributes.getProperty("recfm").toCharArray()) {
            recfm |= c == 'F' ? 0x80 : c == 'V' ? 0x40 : c == 'U' ? 0xC0 : c == 'B' ? 0x10 : c == 'S' ? 0x08 : 0;
        }
        // This stub always returns one Format1DSCB built from the attribute file, while JZOS reads
        // the DSCB chain from the volume.
        return new DSCB[] { new Format1DSCB("PO".equals(attributes.getProperty("dsorg")) ? 0x0200 : 0x4000, recfm) };
    }

    /** The dataset name a ZFile name stands for: //DD:x, 'QUALIFIED.NAME' or a name under the default HLQ. */
    static String resolve(String name) {
        String n = name.trim();
        if (n.startsWith("//")) {
            n = n.substring(2);
        }
        if (n.toUpperCase().startsWith("DD:")) {
            String dsn = DD_NAMES.get(n.substring(3).toUpperCase());
            if (dsn == null) {
                throw new RcException("DD " + n.substring(3) + " is not allocated", 8);
            }
            return dsn;
        }
        return (n.startsWith("'") ? n.replace("'", "") : getDefaultHLQ() + "." + n).toUpperCase();
    }

    static File root() {
        String root = System.getProperty("jzos.root", System.getenv("JZOS_ROOT"));
        if (root == null) {
            throw new RcException("Set JZOS_ROOT (or -Djzos.root) to the folder that holds the datasets", 8);
        }
        return new File(root);
    }

    static File fileOf(String dsn) {
        return member(dsn) == null ? new File(root(), dsn) : new File(new File(root(), base(dsn)), member(dsn));
    }

    static String base(String dsn) {
        return dsn.contains("(") ? dsn.substring(0, dsn.indexOf('(')) : dsn;
    }

    static String member(String dsn) {
        return dsn.contains("(") ? dsn.substring(dsn.indexOf('(') + 1, dsn.indexOf(')')) : null;
    }

    private static File attributeFile(String dsn) {
        return new File(root(), "." + dsn);
    }

    /** DCB attributes kept beside the dataset; a file or folder made by hand counts as FB 80. */
    static Properties attributes(String dsn) {
        Properties attributes = new Properties();
        attributes.setProperty("dsorg", fileOf(base(dsn)).isDirectory() ? "PO" : "PS");
        attributes.setProperty("recfm", "FB");
        attributes.setProperty("lrecl", "80");
        attributes.setProperty("volser", "ZEMU01");
        File file = attributeFile(base(dsn));
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                attributes.load(in);
            }
            catch (IOException e) {
                throw new RcException("Cannot read attributes of " + dsn, 8);
            }
        }
        return attributes;
    }

    /** Keywords of a BPXWDYN request, upper-cased, with their (possibly nested) parenthesised values; bare words map to "". */
    private static Map<String, String> parseKeywords(String request) {
        Map<String, String> keys = new HashMap<>();
        int i = 0;
        while (i < request.length()) {
            if (!Character.isLetter(request.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < request.length() && Character.isLetterOrDigit(request.charAt(i))) {
                i++;
            }
            String key = request.substring(start, i).toUpperCase();
            String value = "";
            if (i < request.length() && request.charAt(i) == '(') {
                int depth = 0, valueStart = i + 1;
                do {
                    depth += request.charAt(i) == '(' ? 1 : request.charAt(i) == ')' ? -1 : 0;
                    i++;
                } while (depth > 0 && i < request.length());
                value = request.substring(valueStart, i - 1);
            }
            keys.put(key, value);
        }
        return keys;
    }
}
