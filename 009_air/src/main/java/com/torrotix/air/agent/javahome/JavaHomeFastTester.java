/*
 * Decides cheaply whether a directory looks like a usable Java home, without running its Java
 * binary. test first runs filesystem checks in a fixed order. The home must be a directory, and
 * bin/<exe name> under it must be a regular file. That file must be executable where the OS has an
 * execute bit, and its fingerprinted OS and CPU must match the current ones. The first failing
 * check becomes a failed result that carries a BadJavaHomeException with its message. If every
 * check passes, a cached exec test result found in the home or any ancestor is decoded and
 * returned; otherwise success is assumed.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.FilesWrapper;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.ExeFingerprint;
import com.torrotix.jpackfp.ExeFingerprinter;
import com.torrotix.jpackfp.OS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import org.apache.log4j.Logger;

public class JavaHomeFastTester
implements JavaHomeTester {
    private static final Logger log = Logger.getLogger(JavaHomeFastTester.class);

    private final FilesWrapper filesWrapper;
    private final ExeFingerprinter exeFingerprinter;
    /**
     * Joined under bin to form the binary path; for a name of java, a home /opt/jdk yields
     * /opt/jdk/bin/java.
     */
    private final String javaExeFileName;
    /**
     * Fingerprinted binaries must match both of these fields; currentOs also decides whether the
     * execute bit is checked.
     */
    private final OS currentOs;
    private final CPU currentCpu;

    public JavaHomeFastTester(FilesWrapper filesWrapper,
            ExeFingerprinter exeFingerprinter,
            String javaExeFileName,
            OS currentOs,
            CPU currentCpu) {
        this.filesWrapper =
                Objects.requireNonNull(filesWrapper, "filesWrapper");
        this.exeFingerprinter =
                Objects.requireNonNull(exeFingerprinter, "exeFingerprinter");
        this.javaExeFileName =
                Objects.requireNonNull(javaExeFileName, "javaExeFileName");
        this.currentOs = Objects.requireNonNull(currentOs, "currentOs");
        this.currentCpu = Objects.requireNonNull(currentCpu, "currentCpu");
    }

    @Override
    public boolean isValid(Path javaHome) {
        // This runs the same checks as test, so a call may read attributes, walk ancestors and
        // fingerprint the binary.
        return test(javaHome).isValid();
    }

    @Override
    public void assertValid(Path javaHome)
    throws BadJavaHomeException {
        JavaHomeTestResult result = test(javaHome);

        if (!result.isValid()) {
            // Rethrows the exception stored in the result instead of building a new one, so
            // callers see the message test produced.
            throw result.getFailure();
        }
    }

    @Override
    public JavaHomeTestResult test(Path javaHome) {
        // Check a handful of cases that result in very obviously invalid java
        // homes and return a fast test result.
        String fastCheckResult = fastCheckJavaHome(javaHome);

        // A failed fast check always wins over a cached result. A home whose binary has since
        // vanished reports that, even if an older cache file sits next to it.
        if (fastCheckResult != null) {
            return new JavaHomeFastTestResult(
                    new BadJavaHomeException(fastCheckResult));
        }

        // Check whether a cached exec test result exists for the java home
        // and, if so, return that result.
        String cachedExecTestResult = loadCachedExecTestResult(javaHome);

        // Only null means no cache here, so an empty cache file still yields an exec result,
        // wrapping the empty text.
        if (cachedExecTestResult != null) {
            return new JavaHomeExecTestResult(cachedExecTestResult);
        }

        // Assume success when no cached result is available.
        return new JavaHomeFastTestResult();
    }

    /**
     * Returns null when every check passes, or the message of the first one that fails. Each later
     * check relies on the earlier one, so the binary is only resolved under a real directory and
     * only fingerprinted once it is a regular file.
     */
    private String fastCheckJavaHome(Path javaHome) {
        String javaHomePathCheck = checkJavaHomePath(javaHome);

        if (javaHomePathCheck != null) {
            return javaHomePathCheck;
        }

        Path javaExe =
                javaHome.resolve(Paths.get("bin", javaExeFileName));

        String javaExeCheck = checkJavaExePath(javaHome, javaExe);

        if (javaExeCheck != null) {
            return javaExeCheck;
        }

        // The executable bit is only checked on platforms that have one.
        if (!isPlatformWithExecuteBit() || filesWrapper.isExecutable(javaExe)) {
            String fingerprintResult = fingerprintJavaHome(javaHome, javaExe);

            if (fingerprintResult != null) {
                return fingerprintResult;
            }
        }
        else {
            return String.format(
                    "java home test failed: java binary not executable:"
                    + " javahome=[%s] binary=[%s]",
                    javaHome,
                    javaExe);
        }

        return null;
    }

    private String checkJavaHomePath(Path javaHome) {
        String reason = null;
        PathType pathType = getPathType(javaHome);

        if (pathType != PathType.DIRECTORY) {
            // NONE stands for any attribute read failure, so a permission error is also reported
            // as "does not exist".
            reason = (pathType == PathType.NONE) ?
                    "does not exist" :
                    "not a directory";
        }

        if (reason != null) {
            return String.format(
                    "java home test failed: java home %s: javahome=[%s]",
                    reason,
                    javaHome);
        }

        return null;
    }

    private String checkJavaExePath(Path javaHome, Path javaExe) {
        String reason = null;
        PathType pathType = getPathType(javaExe);

        if (pathType != PathType.FILE) {
            reason = (pathType == PathType.NONE) ?
                    "does not exist" :
                    "not a file";
        }

        if (reason != null) {
            return String.format(
                    "java home test failed: java binary %s:"
                    + " javahome=[%s] binary=[%s]",
                    reason,
                    javaHome,
                    javaExe);
        }

        return null;
    }

    /**
     * NONE means the attributes could not be read; OTHER is anything that is neither a directory
     * nor a regular file.
     */
    private enum PathType {
        NONE, OTHER, FILE, DIRECTORY;
    }

    private PathType getPathType(Path path) {
        try {
            // No link options are passed, so link handling is whatever the wrapper's
            // readAttributes does by default.
            BasicFileAttributes attrs =
                    filesWrapper.readAttributes(path, BasicFileAttributes.class);

            if (attrs.isDirectory()) {
                return PathType.DIRECTORY;
            }
            else if (attrs.isRegularFile()) {
                return PathType.FILE;
            }
            else {
                return PathType.OTHER;
            }
        }
        catch (IOException e) {
            return PathType.NONE;
        }
    }

    private boolean isPlatformWithExecuteBit() {
        // Every OS value other than WINDOWS is treated as having an execute bit.
        return currentOs != OS.WINDOWS;
    }

    /**
     * Any failure is logged at debug level and yields null, so test falls back to assuming
     * success. That covers a missing file, a read error, a file over the size limit or invalid
     * UTF-8.
     */
    private String loadCachedExecTestResult(Path javaHome) {
        Path path = locateCachedExecTestResult(javaHome);

        if (path != null) {
            try {
                BasicFileAttributes attrs =
                        filesWrapper.readAttributes(
                                path,
                                BasicFileAttributes.class);
                long size = attrs.size();
                // The limit is 65536 bytes, and the check is inclusive, so a file of exactly 65536
                // bytes is still read.
                int maxSize = 64 * 1024;

                if (size <= maxSize) {
                    byte[] bytes = filesWrapper.readAllBytes(path);
                    CharsetDecoder decoder =
                            StandardCharsets.UTF_8.newDecoder();
                    // With REPORT set, bad bytes make decode throw instead of being replaced. The
                    // thrown CharacterCodingException is an IOException, so the catch below treats
                    // it like any other read failure.
                    decoder.onMalformedInput(CodingErrorAction.REPORT);
                    decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
                    return decoder.decode(ByteBuffer.wrap(bytes)).toString();
                }
                else {
                    // Thrown into this method's own catch, so an oversized file is handled exactly
                    // like an unreadable one.
                    throw new IOException(
                            String.format(
                                    "cached exec test result file too large:"
                                    + " path={%s} size=%d max=%d",
                                    path,
                                    size,
                                    maxSize));
                }
            }
            catch (IOException e) {
                log.debug("Cached exec test result unavailable", e);
            }
        }

        return null;
    }

    /**
     * Walks from the given path up through each ancestor, nearest first. For /a/jdk it tries
     * /a/jdk/.exec-test-result, then /a/.exec-test-result, then /.exec-test-result. NOFOLLOW_LINKS
     * means a symlink with that name is ignored.
     */
    private Path locateCachedExecTestResult(Path path) {
        for ( ; path != null; path = path.getParent()) {
            Path file = path.resolve(".exec-test-result");

            if (filesWrapper.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                return file;
            }
        }

        return null;
    }

    private String fingerprintJavaHome(Path javaHome, Path javaExe) {
        try {
            ExeFingerprint fingerprint = exeFingerprinter.fingerprint(javaExe);
            OS fpOs = fingerprint.getOs();
            CPU fpCpu = fingerprint.getCpu();

            // The OS is compared before the CPU, so a binary that matches neither is reported as
            // "not for this OS".
            if (fpOs == currentOs) {
                if (fpCpu == currentCpu) {
                    return null;
                }
                else {
                    return String.format(
                            "java home test failed: java binary not for this"
                            + " CPU: javahome=[%s] binary=[%s] os=%s cpu=%s",
                            javaHome,
                            javaExe,
                            fpOs,
                            fpCpu);
                }
            }
            else {
                return String.format(
                        "java home test failed: java binary not for this OS:"
                        + " javahome=[%s] binary=[%s] os=%s cpu=%s",
                        javaHome,
                        javaExe,
                        fpOs,
                        fpCpu);
            }
        }
        catch (IOException e) {
            String msg = "java home test failed: fingerprinting executable"
                    + " failed";
            // The exception message may be null, in which case the formatted result shows
            // msg=[null].
            String eMsg = e.getMessage();
            log.error(msg, e);

            return String.format("%s: javahome=[%s] binary=[%s] msg=[%s]",
                    msg,
                    javaHome,
                    javaExe,
                    eMsg);
        }
    }
}
