/*
 * Fingerprints Java packages and launcher executables built in a temp dir: zips holding a release
 * file and a synthetic ELF launcher, plain tars, a text file, and a minimal PE header. A package
 * is reported by format, OS, CPU and version, and a release file that disagrees with its launcher
 * makes it unknown. Tar detection must not be misled by a first byte that matches another archive
 * format.
 */
package com.torrotix.jpackfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaPackageFingerprinterTest {

    @TempDir
    Path dir;

    /** A 64-bit little-endian x86-64 ELF header with one section: a GNU ABI tag note for Linux. */
    private static byte[] linuxExe() {
        // Fields are written at absolute offsets with the index-taking put methods, which leave
        // the position alone; only the leading ident bytes and the note name use the position.
        ByteBuffer b = ByteBuffer.allocate(160).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] { 0x7F, 'E', 'L', 'F', 2, 1, 1, 0 });
        b.putShort(16, (short) 2).putShort(18, (short) 62).putLong(40, 64).putShort(58, (short) 64).putShort(60, (short) 1);
        // The single section header at 64 describes the note that starts at 128.
        b.putInt(64 + 4, 7).putLong(64 + 24, 128);
        // The three 4-byte note header words fill 128 to 139, so position 140 is where the 4-byte
        // name goes.
        b.putInt(128, 4).putInt(132, 16).putInt(136, 1).position(140);
        b.put("GNU\0".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    private Path zip(String name, String release) throws Exception {
        Path pkg = dir.resolve(name);
        // Each putNextEntry closes the entry before it, and closing the stream writes the zip's
        // central directory.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("jdk-11/release"));
            zip.write(release.getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("jdk-11/bin/java"));
            zip.write(linuxExe());
        }
        return pkg;
    }

    @Test
    void tellsOsCpuAndVersionOfPackagesAndExecutables() throws Exception {
        JavaPackageFingerprinter fingerprinter = new JavaPackageFingerprinter();
        JavaPackageFingerprint fp = fingerprinter.fingerprint(
                zip("jdk.zip", "JAVA_VERSION=\"11.0.2\"\nOS_NAME=\"Linux\"\nOS_ARCH=\"amd64\"\n"));
        // All five values are joined into one string so a failing assertion shows every field at
        // once.
        assertEquals("ZIP LINUX X86_64 JAVA11 true", fp.getPackageFormat() + " " + fp.getOs() + " " + fp.getCpu()
                + " " + fp.getVersion() + " " + fp.isKnown());
        // the release file and the launcher disagree on the CPU
        assertFalse(fingerprinter.fingerprint(zip("arm.zip", "JAVA_VERSION=\"11\"\nOS_ARCH=\"aarch64\"\n")).isKnown());
        Path text = Files.write(dir.resolve("notes.txt"), "not an archive".getBytes(StandardCharsets.US_ASCII));
        // A file that is no archive yields the UNSUPPORTED constant rather than an exception.
        assertEquals(JavaPackageFingerprint.UNSUPPORTED, fingerprinter.fingerprint(text));

        ExeFingerprinter exe = new ExeFingerprinter();
        Path pe = dir.resolve("java.exe");
        try (OutputStream out = Files.newOutputStream(pe)) {
            // A 0x46-byte file: MZ at the start, the word at 0x3c pointing to 0x40, then the PE
            // signature there and the machine field right after it.
            out.write(ByteBuffer.allocate(0x46).order(ByteOrder.LITTLE_ENDIAN).put(0, (byte) 'M').put(1, (byte) 'Z')
                    .putInt(0x3c, 0x40).putInt(0x40, 0x4550).putShort(0x44, (short) 0x8664).array());
        }
        assertEquals(ExeFingerprint.PE_WINDOWS_X86_64, exe.fingerprint(pe));
        assertEquals(ExeFingerprint.ELF_LINUX_X86_64, exe.fingerprint(Files.write(dir.resolve("java"), linuxExe())));
        // Plain text matches neither header and gives UNKNOWN.
        assertEquals(ExeFingerprint.UNKNOWN, exe.fingerprint(text));
    }

    /** The first name byte of these plain tars is the first magic byte of a zip (P) or a bzip2 (B). */
    @Test
    void tellsAPlainTarWhoseFirstNameStartsLikeAnotherFormat() throws Exception {
        // A tar header begins with the entry name, so each file's first byte is the first letter
        // of the top directory.
        for (String top : new String[] {"Pjdk-11", "Bjdk-11"}) {
            Path pkg = dir.resolve(top + ".tar");
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(pkg))) {
                byte[] release = "JAVA_VERSION=\"11.0.2\"\nOS_NAME=\"Linux\"\nOS_ARCH=\"amd64\"\n"
                        .getBytes(StandardCharsets.US_ASCII);
                TarArchiveEntry entry = new TarArchiveEntry(top + "/release");
                // The size must be set before putArchiveEntry, because the tar header that carries
                // it is written then.
                entry.setSize(release.length);
                tar.putArchiveEntry(entry);
                tar.write(release);
                tar.closeArchiveEntry();
            }
            // Both tars must still be recognized as TAR, so format detection cannot decide on the
            // first byte alone.
            assertEquals(PackageFormat.TAR, new JavaPackageFingerprinter().fingerprint(pkg).getPackageFormat());
        }
    }
}
