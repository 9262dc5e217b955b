/*
 * Identifies a Java runtime package file by its container format (zip, plain tar, or gzip- or
 * bzip2-compressed tar), then by the operating system, CPU and Java version that the files inside
 * it reveal. The public fingerprint method has an Impl sniff the leading magic bytes, which hands
 * off to an ImplArchive subclass that walks each file entry. Each entry name is tested against the
 * matchers of a fixed set of analyzers. The matching analyzer reads the entry's bytes from the
 * shared archiveFileStream and records its findings in one FingerprintDetail. After the walk,
 * completeAnalysis accepts the package only if no evidence source appeared more than once and all
 * sources that produced a value agree; otherwise the result is unsupported but still carries the
 * detail.
 */
package com.torrotix.jpackfp;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Each call builds a fresh Impl and a fresh archive walker, so findings from one package never mix
 * with another's; only the sentinel and the two utility objects are static.
 */
public class JavaPackageFingerprinter {

    /**
     * Sentinel thrown by expect on a magic-byte mismatch; callers recognise it by identity (e ==
     * UNEXPECTED) to tell a format mismatch from a genuine I/O failure, which they rethrow.
     */
    private static final IOException UNEXPECTED = new IOException();

    /**
     * Leading zip bytes; only ZIP_MAGIC0 selects the branch in Impl.fingerprint, and
     * fingerprintZip checks the other three.
     */
    private static final byte ZIP_MAGIC0 = 0x50;
    private static final byte ZIP_MAGIC1 = 0x4B;
    private static final byte ZIP_MAGIC2 = 0x03;
    private static final byte ZIP_MAGIC3 = 0x04;

    /**
     * A tar has no magic at its start: the five TAR_MAGIC bytes sit 257 bytes in, so both isTar
     * and checkTarMagic skip exactly TAR_MAGIC_OFFSET bytes before comparing.
     */
    private static final int TAR_MAGIC_OFFSET = 257;
    private static final byte TAR_MAGIC0 = 0x75;
    private static final byte TAR_MAGIC1 = 0x73;
    private static final byte TAR_MAGIC2 = 0x74;
    private static final byte TAR_MAGIC3 = 0x61;
    private static final byte TAR_MAGIC4 = 0x72;
    /**
     * The same five bytes as an array, replayed by checkTarMagic after it has consumed them from a
     * decompressed stream.
     */
    private static final byte[] TAR_MAGIC = new byte[] {
        TAR_MAGIC0, TAR_MAGIC1, TAR_MAGIC2, TAR_MAGIC3, TAR_MAGIC4,
    };

    /**
     * Leading gzip bytes; GZ_MAGIC1 needs the cast because its value exceeds Byte.MAX_VALUE and so
     * is stored as a negative byte.
     */
    private static final byte GZ_MAGIC0 = 0x1F;
    private static final byte GZ_MAGIC1 = (byte) 0x8B;
    private static final byte GZ_MAGIC2 = 0x08;

    /**
     * Leading bzip2 bytes, checked one at a time by fingerprintBzip2 after the first byte has
     * selected the branch.
     */
    private static final byte BZ2_MAGIC0 = 0x42;
    private static final byte BZ2_MAGIC1 = 0x5A;
    private static final byte BZ2_MAGIC2 = 0x68;

    /**
     * Compared by BaseModuleAnalyzer with the first four bytes of a java.base.jmod entry, read as
     * one big-endian int.
     */
    private static final int JMOD10_MAGIC = 0x4A4D0100;

    /**
     * Shared by every ReleaseAnalyzer to turn OS_NAME and OS_ARCH strings into OS and CPU values.
     */
    private static final OSUtils osUtils = new OSUtils();
    private static final CPUUtils cpuUtils = new CPUUtils();


    /**
     * Returns UNSUPPORTED instead of throwing in two cases: an EOFException from anywhere inside
     * Impl (a file shorter than some read expects), or the mismatch sentinel escaping to this
     * level. Every other IOException reaches the caller.
     */
    public JavaPackageFingerprint fingerprint(Path pkg) throws IOException {
        try {
            return new Impl(pkg).fingerprint();
        }
        catch (EOFException e) {
            return JavaPackageFingerprint.UNSUPPORTED;
        }
        catch (IOException e) {
            if (e == UNEXPECTED) {
                return JavaPackageFingerprint.UNSUPPORTED;
            }
            throw e;
        }
    }

    /**
     * Inner class that holds one open reader over the package for magic-byte sniffing; the archive
     * walk itself reopens the file by path.
     */
    class Impl {

        private final Path pkg;
        /**
         * Set at the start of fingerprint() and valid only inside its try-with-resources;
         * expect-based helpers read magic bytes through it.
         */
        private BinaryReader in;

        Impl(Path pkg) {
            this.pkg = pkg;
            // Rejects a null path at construction through the NullPointerException that getClass
            // throws, rather than later when the file is opened.
            pkg.getClass();
        }

        JavaPackageFingerprint fingerprint() throws IOException {
            // This reader stays open until the chosen walk has returned, even though each walk
            // opens its own stream or ZipFile from the path.
            try (BinaryReader in = BinaryReader.forSeekableByteChannel(Files.newByteChannel(pkg))) {
                this.in = in;
                // Dispatches on the first byte only; the remaining magic bytes are checked inside
                // each branch. A tar has no magic at offset 0, so it is tried in the default
                // branch and again when a branch's magic check does not match.
                try {
                switch (in.readInt8()) {
                    case ZIP_MAGIC0:
                        return fingerprintZip();
                    case GZ_MAGIC0:
                        return fingerprintGzip();
                    case BZ2_MAGIC0:
                        return fingerprintBzip2();
                    default:
                        if (isTar()) {
                            return fingerprintTar();
                        }
                        return JavaPackageFingerprint.UNSUPPORTED;
                }
                }
                catch (IOException e) {
                    // Only the mismatch sentinel is absorbed here. It also arrives when a gzip or
                    // bzip2 file decompresses to something that is not a tar; the raw file is then
                    // tested for tar magic before giving up.
                    if (e != UNEXPECTED) {
                        throw e;
                    }
                    // A tar whose first name byte equals another format's first magic byte.
                    if (isTar()) {
                        return fingerprintTar();
                    }
                    return JavaPackageFingerprint.UNSUPPORTED;
                }
            }
        }

        /**
         * Runs after the first byte matched; the next three must follow, or the sentinel sends
         * control to the tar fallback. The walk then reopens the package as a ZipFile by path.
         */
        private JavaPackageFingerprint fingerprintZip() throws IOException {
            expect(in.readInt8(), ZIP_MAGIC1);
            expect(in.readInt8(), ZIP_MAGIC2);
            expect(in.readInt8(), ZIP_MAGIC3);
            return new ImplZipArchive(pkg).fingerprint();
        }

        private JavaPackageFingerprint fingerprintGzip() throws IOException {
            expect(in.readInt8(), GZ_MAGIC1);
            expect(in.readInt8(), GZ_MAGIC2);
            // A second, independent stream from offset 0 is opened because the decompressor needs
            // the whole gzip header, including the bytes already consumed through in.
            try (InputStream is = IO.buffer(Files.newInputStream(pkg))) {
                try (GzipCompressorInputStream gzip = new GzipCompressorInputStream(is)) {
                    // Rejects gzip content that is not a tar before any walking starts, and
                    // returns a stream that still begins at the tar's first byte.
                    InputStream tar = checkTarMagic(gzip);
                    return new ImplTarArchive(PackageFormat.TARGZ, tar).fingerprint();
                }
            }
        }

        /**
         * Mirrors fingerprintGzip with the bzip2 decompressor, recording TARBZ2 as the package
         * format.
         */
        private JavaPackageFingerprint fingerprintBzip2() throws IOException {
            expect(in.readInt8(), BZ2_MAGIC1);
            expect(in.readInt8(), BZ2_MAGIC2);
            try (InputStream is = IO.buffer(Files.newInputStream(pkg))) {
                try (BZip2CompressorInputStream bzip2 = new BZip2CompressorInputStream(is)) {
                    InputStream tar = checkTarMagic(bzip2);
                    return new ImplTarArchive(PackageFormat.TARBZ2, tar).fingerprint();
                }
            }
        }

        /**
         * A plain tar is streamed straight from the path, so no consumed bytes need replaying.
         */
        private JavaPackageFingerprint fingerprintTar() throws IOException {
            return new ImplTarArchive(PackageFormat.TAR, pkg).fingerprint();
        }

        /**
         * Checks the raw file for tar magic without disturbing the sniffing reader: the current
         * position is saved, the check runs from offset 0, and finally restores the position
         * whether the check matched, mismatched or threw. A mismatch gives false; any other
         * IOException propagates.
         */
        private boolean isTar() throws IOException {
            long pos = in.getPosition();
            try {
                // Seeks to the start because dispatch has already consumed at least the first
                // byte.
                in.setPosition(0L);
                byte[] prefix = new byte[TAR_MAGIC_OFFSET];
                in.readNInt8Fully(prefix);
                expect(in.readInt8(), TAR_MAGIC0);
                expect(in.readInt8(), TAR_MAGIC1);
                expect(in.readInt8(), TAR_MAGIC2);
                expect(in.readInt8(), TAR_MAGIC3);
                expect(in.readInt8(), TAR_MAGIC4);
            }
            catch (IOException e) {
                if (e == UNEXPECTED) {
                    return false;
                }
                throw e;
            }
            finally {
                in.setPosition(pos);
            }
            return true;
        }

        /**
         * Works on a forward-only decompressed stream, so the 262 bytes it reads cannot be pushed
         * back. Instead it returns an equivalent stream built from the saved prefix, then the
         * matched magic, then the rest of in. On a mismatch the sentinel is thrown and the
         * consumed bytes are dropped along with the stream.
         */
        private InputStream checkTarMagic(InputStream in) throws IOException {
            BinaryReader reader = BinaryReader.forInputStream(in);
            byte[] prefix = new byte[TAR_MAGIC_OFFSET];
            reader.readNInt8Fully(prefix);
            expect(reader.readInt8(), TAR_MAGIC0);
            expect(reader.readInt8(), TAR_MAGIC1);
            expect(reader.readInt8(), TAR_MAGIC2);
            expect(reader.readInt8(), TAR_MAGIC3);
            expect(reader.readInt8(), TAR_MAGIC4);
            // TAR_MAGIC can be replayed as a constant because the expect calls above have just
            // proved that the five consumed bytes equal it.
            return IO.concat(IO.concat(new ByteArrayInputStream(prefix),
                    new ByteArrayInputStream(TAR_MAGIC)), in);
        }

        /**
         * Throws instead of returning false, so a chain of expect calls stops at the first
         * differing byte without any per-call checks.
         */
        private void expect(byte actual, byte expect) throws IOException {
            if (actual != expect) {
                throw UNEXPECTED;
            }
        }

    }

    /**
     * Collects what the analyzers find. The analyzers only record their
     * findings; the final fingerprint is decided from this detail.
     */
    static class FingerprintDetail {

        /**
         * Tracks an unrecognized information.
         */
        static class UnrecognizedInfo {

            /**
             * The entry name inside the archive, plus the offending text or an error message; null
             * is rejected for both.
             */
            final String path;
            final String data;

            UnrecognizedInfo(String path, String data) {
                this.path = path;
                path.getClass();
                this.data = data;
                data.getClass();
            }

            @Override
            public String toString() {
                // Both fields pass through StringUtil.escapeJava before formatting because they
                // carry raw text taken from the archive.
                return String.format("{path=[%s] data=[%s]}",
                    StringUtil.escapeJava(path), StringUtil.escapeJava(data));
            }

        }

        /**
         * Each evidence source has a count of matching entries, a value field and lists of
         * rejected inputs. Analyzers overwrite the value, so two entries of one kind keep only the
         * later finding; isValidCounts rejects any package where a count exceeds one.
         */
        int jdkJavaExeCount;
        ExeFingerprint jdkJavaExeFingerprint;
        /**
         * Entry names whose executable fingerprinted as ExeFingerprint.UNKNOWN; that UNKNOWN value
         * is still stored in jdkJavaExeFingerprint.
         */
        List<String> jdkJavaExeFingerprintUnrecognized = new ArrayList<>();

        int jreJavaExeCount;
        ExeFingerprint jreJavaExeFingerprint;
        List<String> jreJavaExeFingerprintUnrecognized = new ArrayList<>();

        /**
         * releaseCount is incremented even when the file fails to parse, so an unreadable release
         * file still counts.
         */
        int releaseCount;
        JavaVersion releaseJavaVersion;
        OS releaseOs;
        CPU releaseCpu;
        /**
         * releaseErrors holds whole-file parse failures; the other three lists hold single
         * property values that mapped to UNKNOWN.
         */
        List<UnrecognizedInfo> releaseErrors = new ArrayList<>();
        List<UnrecognizedInfo> releaseJavaVersionUnrecognized = new ArrayList<>();
        List<UnrecognizedInfo> releaseOsUnrecognized = new ArrayList<>();
        List<UnrecognizedInfo> releaseCpuUnrecognized = new ArrayList<>();

        int versionTxtCount;
        JavaVersion versionTxtJavaVersion;
        List<UnrecognizedInfo> versionTxtJavaVersionUnrecognized = new ArrayList<>();

        /**
         * rtJarJavaVersion stays null, and so casts no vote, when the jar has no
         * java/util/List.class entry or fails to parse.
         */
        int rtJarCount;
        JavaVersion rtJarJavaVersion;
        List<UnrecognizedInfo> rtJarJavaVersionErrors = new ArrayList<>();

        /**
         * baseModuleJavaVersion is set to UNKNOWN rather than left null when the header is wrong
         * or absent, so the version vote fails.
         */
        int baseModuleCount;
        JavaVersion baseModuleJavaVersion;
        List<UnrecognizedInfo> baseModuleErrors = new ArrayList<>();

        /**
         * The modules source has no rejection list; whatever ModulesFingerprinter returns is
         * stored as is.
         */
        int modulesCount;
        JavaVersion modulesJavaVersion;

        @Override
        public String toString() {
            // Dumps every field in declaration order, one per %n-separated line, for diagnostics.
            return String.format("FingerprintDetail{"
                    + "%n  jdkJavaExeCount=%d"
                    + "%n  jdkJavaExeFingerprint=%s"
                    + "%n  jdkJavaExeFingerprintUnrecognized=%s"
                    + "%n  jreJavaExeCount=%d"
                    + "%n  jreJavaExeFingerprint=%s"
                    + "%n  jreJavaExeFingerprintUnrecognized=%s"
                    + "%n  releaseCount=%d"
                    + "%n  releaseJavaVersion=%s"
                    + "%n  releaseOs=%s"
                    + "%n  releaseCpu=%s"
                    + "%n  releaseErrors=%s"
                    + "%n  releaseJavaVersionUnrecognized=%s"
                    + "%n  releaseOsUnrecognized=%s"
                    + "%n  releaseCpuUnrecognized=%s"
                    + "%n  versionTxtCount=%d"
                    + "%n  versionTxtJavaVersion=%s"
                    + "%n  versionTxtJavaVersionUnrecognized=%s"
                    + "%n  rtJarCount=%d"
                    + "%n  rtJarJavaVersion=%s"
                    + "%n  rtJarJavaVersionErrors=%s"
                    + "%n  baseModuleCount=%d"
                    + "%n  baseModuleJavaVersion=%s"
                    + "%n  baseModuleErrors=%s"
                    + "%n  modulesCount=%d"
                    + "%n  modulesJavaVersion=%s"
                + "%n}",
                jdkJavaExeCount, jdkJavaExeFingerprint, jdkJavaExeFingerprintUnrecognized,
                jreJavaExeCount, jreJavaExeFingerprint, jreJavaExeFingerprintUnrecognized,
                releaseCount, releaseJavaVersion, releaseOs, releaseCpu, releaseErrors,
                    releaseJavaVersionUnrecognized, releaseOsUnrecognized, releaseCpuUnrecognized,
                versionTxtCount, versionTxtJavaVersion, versionTxtJavaVersionUnrecognized,
                rtJarCount, rtJarJavaVersion, rtJarJavaVersionErrors,
                baseModuleCount, baseModuleJavaVersion, baseModuleErrors,
                modulesCount, modulesJavaVersion
            );
        }

    }

    /**
     * Template for walking one archive. Subclasses enumerate file entries in iterateArchiveFiles,
     * point archiveFileStream at each entry's data through resetArchiveFileStream, and call
     * analyze with the entry name. fingerprint then reduces the collected detail. Counts
     * accumulate in detail, so each instance serves one walk.
     */
    abstract static class ImplArchive {

        protected final FingerprintDetail detail;
        /**
         * Replaced for every entry; analyzers read the current entry's bytes only through this
         * field.
         */
        protected ErrorTrackingInputStream archiveFileStream;
        /**
         * Several matchers may map to one analyzer. Keys are the matcher instances themselves,
         * since no shown matcher overrides equals or hashCode.
         */
        private Map<NameMatcher, Analyzer> matcher2analyzer;

        protected final PackageFormat packageFormat;

        /**
         * Each instance builds its own analyzers and FingerprintDetail, so counts start at zero
         * for every archive.
         */
        ImplArchive(PackageFormat packageFormat) {
            this.packageFormat = packageFormat;
            packageFormat.getClass();
            detail = new FingerprintDetail();
            matcher2analyzer = new HashMap<>();
            addAnalyzer(new ReleaseAnalyzer());
            addAnalyzer(new VersionTxtAnalyzer());
            addAnalyzer(new ModulesAnalyzer());
            addAnalyzer(new ExeAnalyzer());
            addAnalyzer(new RTJarAnalyzer());
            addAnalyzer(new BaseModuleAnalyzer());
        }

        /**
         * The order is fixed: every entry is analysed before any vote is taken.
         */
        JavaPackageFingerprint fingerprint() throws IOException {
            iterateArchiveFiles();
            return completeAnalysis();
        }

        protected abstract void iterateArchiveFiles() throws IOException;

        /**
         * Hands the entry to the first matching analyzer in HashMap iteration order. Any name
         * matched by several matchers belongs to a single analyzer: "jdk/jre/bin/java" ends with
         * both "/bin/java" and "/jre/bin/java", and both are ExeAnalyzer's. The break therefore
         * analyses each entry at most once. Entries that match nothing are skipped without being
         * read.
         */
        protected void analyze(String name) throws IOException {
            for (Map.Entry<NameMatcher, Analyzer> entry :
                matcher2analyzer.entrySet()) {
                if (entry.getKey().matches(name)) {
                    entry.getValue().analyze(name);
                    break;
                }
            }
        }

        /**
         * Wraps each entry's data afresh, so error state from one entry never carries into the
         * next. IO.noClose sits under the buffer because some analyzers close what they wrap with
         * try-with-resources, while the tar walk keeps reading the same underlying stream.
         */
        protected void resetArchiveFileStream(InputStream archiveFileStream) {
            this.archiveFileStream = new ErrorTrackingInputStream(
                IO.buffer(IO.noClose(archiveFileStream)));
        }

        /**
         * Accepts only when the counts are valid and OS, CPU and version each resolve to one known
         * value. Example: the release file and the JDK executable both give CPU X and there is no
         * JRE executable, so the CPU is X. If the release value had been unrecognised, it would be
         * stored as UNKNOWN, differ from X, and make the package unsupported, with its detail
         * kept.
         */
        private JavaPackageFingerprint completeAnalysis() {
            OS os = getOs();
            CPU cpu = getCpu();
            JavaVersion version = getVersion();
            if (isValidCounts() && os != OS.UNKNOWN && cpu != CPU.UNKNOWN && version != JavaVersion.UNKNOWN) {
                return new JavaPackageFingerprint(packageFormat, os, cpu, version, detail);
            }
            return JavaPackageFingerprint.unsupportedWithDetail(detail);
        }

        /**
         * Each source may appear at most once. Zero is allowed, so a package with no version.txt
         * still passes if the other sources agree.
         */
        private boolean isValidCounts() {
            FingerprintDetail d = detail;
            for (int c : new int[] {
                d.releaseCount, d.versionTxtCount, d.modulesCount,
                d.jreJavaExeCount, d.jdkJavaExeCount, d.rtJarCount, d.baseModuleCount
            }) {
                if (c > 1) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Only sources that produced a value vote: a source that never appeared adds nothing,
         * while one that produced UNKNOWN votes UNKNOWN.
         */
        private OS getOs() {
            FingerprintDetail d = detail;
            List<OS> oss = new ArrayList<>();
            if (d.releaseOs != null) {
                oss.add(d.releaseOs);
            }
            if (d.jdkJavaExeFingerprint != null) {
                oss.add(d.jdkJavaExeFingerprint.getOs());
            }
            if (d.jreJavaExeFingerprint != null) {
                oss.add(d.jreJavaExeFingerprint.getOs());
            }
            return findConsistent(OS.UNKNOWN, oss);
        }

        private CPU getCpu() {
            FingerprintDetail d = detail;
            List<CPU> cpus = new ArrayList<>();
            if (d.releaseCpu != null) {
                cpus.add(d.releaseCpu);
            }
            if (d.jdkJavaExeFingerprint != null) {
                cpus.add(d.jdkJavaExeFingerprint.getCpu());
            }
            if (d.jreJavaExeFingerprint != null) {
                cpus.add(d.jreJavaExeFingerprint.getCpu());
            }
            return findConsistent(CPU.UNKNOWN, cpus);
        }

        /**
         * Five possible version sources; one is enough, so a release file alone that gives a
         * version decides it when the other four are absent.
         */
        private JavaVersion getVersion() {
            FingerprintDetail d = detail;
            List<JavaVersion> versions = new ArrayList<>();
            if (d.releaseJavaVersion != null) {
                versions.add(d.releaseJavaVersion);
            }
            if (d.versionTxtJavaVersion != null) {
                versions.add(d.versionTxtJavaVersion);
            }
            if (d.rtJarJavaVersion != null) {
                versions.add(d.rtJarJavaVersion);
            }
            if (d.baseModuleJavaVersion != null) {
                versions.add(d.baseModuleJavaVersion);
            }
            if (d.modulesJavaVersion != null) {
                versions.add(d.modulesJavaVersion);
            }
            return findConsistent(JavaVersion.UNKNOWN, versions);
        }

        /**
         * Returns notFound for no items, and the shared item when every item is the same object as
         * the first. It returns notFound at the first item that differs. The comparison is by
         * reference (!=), so equal but distinct objects count as disagreeing.
         */
        private <T> T findConsistent(T notFound,
            Iterable<? extends T> ts) {
            Iterator<? extends T> i = ts.iterator();
            if (!i.hasNext()) {
                return notFound;
            }
            T target = i.next();
            while (i.hasNext()) {
                T item = i.next();
                if (target != item) {
                    return notFound;
                }
            }
            return target;
        }

        /**
         * Registers every matcher of the analyzer under that analyzer; distinct matcher instances
         * never overwrite each other.
         */
        private void addAnalyzer(Analyzer analyzer) {
            for (NameMatcher matcher : analyzer.getMatchers()) {
                matcher2analyzer.put(matcher, analyzer);
            }
        }

        /**
         * Reads the "JAVA_VERSION", "OS_NAME" and "OS_ARCH" properties from
         * "release" files, and records their unrecognized values.
         */
        class ReleaseAnalyzer extends Analyzer {

            /**
             * Matches an entry named release, either at the archive root or as the last path
             * component under any directory.
             */
            ReleaseAnalyzer() {
                super(new FileNameMatcher("release"));
            }

            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                // Counted before parsing, so a second release file is noticed even if this one is
                // unreadable.
                d.releaseCount++;
                Properties properties = new Properties();
                try {
                    properties.load(archiveFileStream);
                }
                catch (IOException e) {
                    // A failure in the underlying archive read is rethrown. Anything else means
                    // this release file itself is malformed, so the error is recorded and the
                    // properties are skipped.
                    if (archiveFileStream.isError()) {
                        throw e;
                    }
                    d.releaseErrors.add(new FingerprintDetail.UnrecognizedInfo(entryName,
                        "file unparseable: " + e.getMessage()));
                    return;
                }
                String javaVersion = properties.getProperty("JAVA_VERSION");
                if (javaVersion != null) {
                    // A value wrapped in double quotes, such as "1.2.3", is reduced to 1.2.3
                    // before parsing; an unquoted value passes through unchanged.
                    javaVersion = unquote(javaVersion);
                    d.releaseJavaVersion = JavaVersion.parseVersion(javaVersion);
                    // A JAVA_VERSION that is present but unparseable stores UNKNOWN, which later
                    // blocks a consistent version.
                    if (d.releaseJavaVersion == JavaVersion.UNKNOWN) {
                        d.releaseJavaVersionUnrecognized.
                            add(new FingerprintDetail.UnrecognizedInfo(entryName, javaVersion));
                    }
                }
                String osName = properties.getProperty("OS_NAME");
                if (osName != null) {
                    osName = unquote(osName);
                    // Mapped through osUtils.getFromSystemProperty; an UNKNOWN result is both
                    // stored and listed.
                    d.releaseOs = osUtils.getFromSystemProperty(osName);
                    if (d.releaseOs == OS.UNKNOWN) {
                        d.releaseOsUnrecognized.add(new FingerprintDetail.UnrecognizedInfo(entryName, osName));
                    }
                }
                String osArch = properties.getProperty("OS_ARCH");
                if (osArch != null) {
                    osArch = unquote(osArch);
                    d.releaseCpu = cpuUtils.getFromSystemProperty(osArch);
                    if (d.releaseCpu == CPU.UNKNOWN) {
                        d.releaseCpuUnrecognized.add(new FingerprintDetail.UnrecognizedInfo(entryName, osArch));
                    }
                }
            }

            /**
             * Strips at most one quote from each end, independently: ""abc"" becomes "abc", and a
             * lone quote character becomes the empty string.
             */
            private String unquote(String s) {
                if (s.startsWith("\"")) {
                    s = s.substring(1);
                }
                if (s.endsWith("\"")) {
                    s = s.substring(0, s.length() - 1);
                }
                return s;
            }

        }

        /**
         * Reads the Java version from the first line of "version.txt" files.
         */
        class VersionTxtAnalyzer extends Analyzer {

            /**
             * Matches version.txt at the archive root or as the last component of any path.
             */
            VersionTxtAnalyzer() {
                super(new FileNameMatcher("version.txt"));
            }

            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                BufferedReader reader = IO.buffer(IO.reader(
                    archiveFileStream, StandardCharsets.US_ASCII));
                // Only the first line is read. An empty file counts toward versionTxtCount but
                // sets no version and records nothing.
                d.versionTxtCount++;
                String line;
                if ((line = reader.readLine()) != null) {
                    d.versionTxtJavaVersion = JavaVersion.parseVersion(line);
                    if (d.versionTxtJavaVersion == JavaVersion.UNKNOWN) {
                        d.versionTxtJavaVersionUnrecognized.
                            add(new FingerprintDetail.UnrecognizedInfo(entryName, line));
                    }
                }
            }

        }

        /**
         * Fingerprints the Java version from "modules" files.
         */
        class ModulesAnalyzer extends Analyzer {

            /**
             * One fingerprinter is reused for every modules entry of this archive.
             */
            private final ModulesFingerprinter fp = new ModulesFingerprinter();

            ModulesAnalyzer() {
                super(new FileNameMatcher("modules"));
            }

            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                d.modulesCount++;
                // Whatever the fingerprinter returns, including UNKNOWN, becomes the modules vote.
                d.modulesJavaVersion = fp.fingerprint(archiveFileStream);
            }

        }

        /**
         * Finds "bin/java(.exe)" and "jre/bin/java(.exe)" and the OS and CPU
         * fingerprints they provide, plus their unrecognized entries.
         */
        class ExeAnalyzer extends Analyzer {

            private final ExeFingerprinter fp = new ExeFingerprinter();

            /**
             * Four targets, so both java and java.exe are found directly under bin as well as
             * under jre/bin.
             */
            ExeAnalyzer() {
                super(
                    new FileNameMatcher("bin/java"),
                    new FileNameMatcher("bin/java.exe"),
                    new FileNameMatcher("jre/bin/java"),
                    new FileNameMatcher("jre/bin/java.exe")
                );
            }

            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                // Entries inside a jre directory, at the root or nested ("jre/bin/java",
                // "jdk/jre/bin/java"), count as JRE executables; others, such as "jdk/bin/java",
                // count as JDK ones. Keeping them apart lets a JDK that bundles a JRE pass the
                // at-most-one check for each.
                if (entryName.contains("/jre/") || entryName.startsWith("jre/")) {
                    d.jreJavaExeCount++;
                    d.jreJavaExeFingerprint = fp.fingerprint(archiveFileStream);
                    if (d.jreJavaExeFingerprint == ExeFingerprint.UNKNOWN) {
                        d.jreJavaExeFingerprintUnrecognized.add(entryName);
                    }
                }
                else {
                    d.jdkJavaExeCount++;
                    d.jdkJavaExeFingerprint = fp.fingerprint(archiveFileStream);
                    if (d.jdkJavaExeFingerprint == ExeFingerprint.UNKNOWN) {
                        d.jdkJavaExeFingerprintUnrecognized.add(entryName);
                    }
                }
            }

        }

        /**
         * Finds "lib/rt.jar" and "jre/lib/rt.jar" and fingerprints the Java
         * version from the "java/util/List.class" inside them.
         */
        class RTJarAnalyzer extends Analyzer {

            private final ClassFingerprinter fp = new ClassFingerprinter();

            RTJarAnalyzer() {
                super(
                    new FileNameMatcher("lib/rt.jar"),
                    new FileNameMatcher("jre/lib/rt.jar")
                );
            }

            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                // Counted before parsing, so a broken rt.jar still counts toward the limit of one.
                d.rtJarCount++;
                try {
                    // The nested jar is read sequentially from archiveFileStream, stopping at the
                    // first java/util/List.class; fp reads that entry's data through the zip
                    // stream.
                    try (ZipArchiveInputStream jar = new ZipArchiveInputStream(archiveFileStream)) {
                        ZipArchiveEntry entry;
                        while ((entry = jar.getNextZipEntry()) != null) {
                            if (entry.getName().equals("java/util/List.class")) {
                                d.rtJarJavaVersion = fp.fingerprint(jar);
                                break;
                            }
                        }
                    }
                }
                catch (IOException e) {
                    // Only failures of the outer archive stream propagate; a corrupt nested jar is
                    // recorded and leaves rtJarJavaVersion null.
                    if (archiveFileStream.isError()) {
                        throw e;
                    }
                    d.rtJarJavaVersionErrors.add(new FingerprintDetail.UnrecognizedInfo(entryName,
                        "unparseable file: " + e.getMessage()));
                }
            }

        }

        /**
         * Finds "jmods/java.base.jmod" and fingerprints the Java version from
         * the "classes/java/lang/Object.class" inside it.
         */
        class BaseModuleAnalyzer extends Analyzer {

            private final ClassFingerprinter fp = new ClassFingerprinter();

            BaseModuleAnalyzer() {
                super(new FileNameMatcher("jmods/java.base.jmod"));
            }

            @Override
            void analyze(String entryName) throws IOException {
                FingerprintDetail d = detail;
                d.baseModuleCount++;

                try {
                    BinaryReader bin = BinaryReader.forInputStream(archiveFileStream);
                    // The first four bytes are read as one big-endian int and must equal
                    // JMOD10_MAGIC before the rest is treated as a zip.
                    int magic = bin.readInt32BE();
                    if (magic != JMOD10_MAGIC) {
                        // A wrong header stores UNKNOWN without an error entry, so the version
                        // vote fails.
                        d.baseModuleJavaVersion = JavaVersion.UNKNOWN;
                        return;
                    }
                }
                catch (EOFException e) {
                    // An entry too short for the header records "no magic number" and also votes
                    // UNKNOWN; other IOExceptions from this read propagate.
                    d.baseModuleErrors.add(new FingerprintDetail.UnrecognizedInfo(entryName,
                        "no magic number"));
                    d.baseModuleJavaVersion = JavaVersion.UNKNOWN;
                    return;
                }

                try {
                    // The zip reader consumes the same archiveFileStream that supplied the header.
                    // It stops at classes/java/lang/Object.class, and if that entry is absent the
                    // version stays null.
                    try (ZipArchiveInputStream jmod = new ZipArchiveInputStream(archiveFileStream)) {
                        ZipArchiveEntry entry;
                        while ((entry = jmod.getNextZipEntry()) != null) {
                            if (entry.getName().equals("classes/java/lang/Object.class")) {
                                d.baseModuleJavaVersion = fp.fingerprint(jmod);
                                break;
                            }
                        }
                    }
                }
                catch (IOException e) {
                    if (archiveFileStream.isError()) {
                        throw e;
                    }
                    d.baseModuleErrors.add(new FingerprintDetail.UnrecognizedInfo(entryName,
                        "unparseable file: " + e.getMessage()));
                }
            }

        }

    }

    /**
     * The zip walk needs the random access that ZipFile gives, so it always works from a file.
     * Exactly one of in and pkg is non-null, depending on the constructor used.
     */
    private static class ImplZipArchive extends ImplArchive {

        private final InputStream in;
        private final Path pkg;

        /**
         * Stream form: iterateArchiveFiles first copies the data to a temporary file.
         */
        ImplZipArchive(InputStream in) {
            super(PackageFormat.ZIP);
            this.in = in;
            in.getClass();
            this.pkg = null;
        }

        ImplZipArchive(Path pkg) {
            super(PackageFormat.ZIP);
            this.pkg = pkg;
            pkg.getClass();
            this.in = null;
        }

        @Override
        protected void iterateArchiveFiles() throws IOException {
            if (pkg != null) {
                iterateArchiveFiles0(pkg);
            }
            else {
                // ZipFile needs a file, so the stream is copied to a temporary file that the
                // finally block deletes even when analysis throws.
                Path tmp = Files.createTempFile("zip-", ".tmp");
                try {
                    IO.copy(in, tmp.toFile());
                    iterateArchiveFiles0(tmp);
                }
                finally {
                    Files.deleteIfExists(tmp);
                }
            }
        }

        /**
         * Iterates the entries that ZipFile lists, skipping directories and Unix symlinks. Each
         * entry stream and the ZipFile are closed in finally blocks, even if an analyzer throws.
         */
        private void iterateArchiveFiles0(Path pkg) throws IOException {
            ZipFile zip = new ZipFile(pkg.toFile());
            try {
                Enumeration<ZipArchiveEntry> entries = zip.getEntries();
                while (entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && !entry.isUnixSymlink()) {
                        InputStream stream = zip.getInputStream(entry);
                        try {
                            // The entry stream is wrapped before analysis and closed here only
                            // after the analyzer returns.
                            resetArchiveFileStream(stream);
                            analyze(entry.getName());
                        }
                        finally {
                            stream.close();
                        }
                    }
                }
            }
            finally {
                zip.close();
            }
        }

    }

    /**
     * Streams tar entries in order, either from a path that it opens and closes itself, or from a
     * supplied stream already positioned at the tar's first byte, as checkTarMagic returns it.
     */
    private static class ImplTarArchive extends ImplArchive {

        private final InputStream in;
        private final Path pkg;

        ImplTarArchive(PackageFormat packageFormat, InputStream in) {
            super(packageFormat);
            this.in = in;
            in.getClass();
            this.pkg = null;
        }

        ImplTarArchive(PackageFormat packageFormat, Path pkg) {
            super(packageFormat);
            this.pkg = pkg;
            pkg.getClass();
            this.in = null;
        }

        @Override
        protected void iterateArchiveFiles() throws IOException {
            if (pkg != null) {
                try (InputStream in = IO.buffer(Files.newInputStream(pkg))) {
                    iterateArchiveFiles0(in);
                }
            }
            else {
                // The supplied stream was opened by the gzip or bzip2 caller, whose
                // try-with-resources also closes it.
                iterateArchiveFiles0(in);
            }
        }

        private void iterateArchiveFiles0(InputStream in) throws IOException {
            TarArchiveInputStream tar = new TarArchiveInputStream(in);
            try {
                TarArchiveEntry entry;
                // Each entry's data is read straight from the TarArchiveInputStream;
                // getNextTarEntry skips whatever part of the previous entry an analyzer left
                // unread, so analyzers may stop early.
                while ((entry = tar.getNextTarEntry()) != null) {
                    if (isFile(entry)) {
                        resetArchiveFileStream(tar);
                        analyze(entry.getName());
                    }
                }
            }
            finally {
                tar.close();
            }
        }

        /**
         * Regular files only, with symbolic links excluded explicitly alongside the isFile test.
         */
        private boolean isFile(TarArchiveEntry entry) {
            return entry.isFile() && !entry.isSymbolicLink();
        }

    }

    /**
     * A FileNameMatcher matches an entry name equal to the target, or
     * ending in the target as a path suffix.
     */
    static class FileNameMatcher extends NameMatcher {

        /**
         * The exact name, e.g. "release" for an entry at the archive root.
         */
        private final String eqTarget;
        /**
         * The target with one leading slash, so matching respects path components: "jdk/bin/java"
         * ends with "/bin/java", while "jdk/mybin/java" and "bin/javac" do not.
         */
        private final String subPathTarget;

        public FileNameMatcher(String targetEntryName) {
            this.eqTarget = targetEntryName;
            targetEntryName.getClass();
            // A target that already starts with a slash is used as is, so the suffix never gets a
            // double slash.
            if (!targetEntryName.startsWith("/")) {
                this.subPathTarget = "/" + targetEntryName;
            }
            else {
                this.subPathTarget = targetEntryName;
            }
        }

        @Override
        boolean matches(String entryName) {
            // Absolute entry names also match by suffix: "/opt/jdk/release" ends with "/release".
            return entryName.equals(eqTarget) || entryName.endsWith(subPathTarget);
        }

    }

    /**
     * A NameMatcher is a matching of an entry name from some archive.
     */
    static abstract class NameMatcher {

        /**
         * Decides whether an archive entry name is one the owning Analyzer should read.
         */
        abstract boolean matches(String entryName);

    }

    /**
     * An Analyzer handles archive file entries whose names are matched by
     * its matchers, and records its findings in the FingerprintDetail.
     */
    static abstract class Analyzer {

        /**
         * Fixed at construction and read once by ImplArchive.addAnalyzer when the analyzer is
         * registered.
         */
        private final Collection<? extends NameMatcher> matchers;

        Analyzer(Collection<? extends NameMatcher> matchers) {
            this.matchers = matchers;
            matchers.getClass();
        }

        /**
         * Null matchers are rejected one by one after the list is built, because Arrays.asList
         * accepts null elements.
         */
        Analyzer(NameMatcher... matchers) {
            this(Arrays.asList(matchers));
            for (NameMatcher m : matchers) {
                m.getClass();
            }
        }

        /**
         * Single-matcher calls such as ReleaseAnalyzer's bind here rather than to the varargs
         * form, because Java resolves fixed-arity overloads first; null is rejected after
         * Collections.singleton, which would accept it.
         */
        Analyzer(NameMatcher matcher) {
            this(Collections.singleton(matcher));
            matcher.getClass();
        }

        Collection<? extends NameMatcher> getMatchers() {
            return matchers;
        }

        /**
         * Analyzes the current archiveFileStream for the given entry and
         * records the result in the FingerprintDetail. Throws if reading the
         * archive fails.
         */
        abstract void analyze(String entryName) throws IOException;

    }

}
