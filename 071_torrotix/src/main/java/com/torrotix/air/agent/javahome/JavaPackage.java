/*
 * Installs a packaged Java runtime from an archive file into a destination directory, but only
 * after the package has been checked. The fingerprint of the package file is computed on first use
 * and cached. Both the up-front checks (known package, matching OS and CPU, minimum version) and
 * the choice of archive extractor read it. install then names the target directory from the file
 * name plus a digest and refuses an existing target. It extracts into a temporary directory and
 * exec-tests the extracted home, saving the test output inside it. Only then does it move the
 * directory into place.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.javahome.archive.ArchiveExtractor;
import com.torrotix.air.agent.javahome.archive.ArchiveExtractorFactory;
import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.JavaPackageFingerprint;
import com.torrotix.jpackfp.JavaPackageFingerprinter;
import com.torrotix.jpackfp.JavaVersion;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.PackageFormat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.apache.log4j.Logger;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.util.Objects.requireNonNull;

public class JavaPackage {
    /**
     * Written by execTestJavaPackage inside the extracted directory before the move, so it ends up
     * inside the installed Java home.
     */
    static final String CACHED_EXEC_TEST_RESULT_FILENAME = ".exec-test-result";

    private static final Logger log = Logger.getLogger(JavaPackage.class);

    /**
     * Every extension of every known package format, each prefixed with a dot, so an extension x
     * becomes ".x"; removeExtensions strips the first one in this array order that matches.
     */
    private static final String[] EXTENSIONS = Arrays.stream(PackageFormat.values())
            .filter(f -> f != PackageFormat.UNKNOWN)
            .map(PackageFormat::getExtensions)
            .flatMap(Collection::stream)
            .map(x -> "." + x)
            .toArray(String[]::new);

    /**
     * Packages whose fingerprint version compares below this are rejected by fastTestJavaPackage.
     */
    private static final JavaVersion MIN_JAVA_VERSION = JavaVersion.JAVA8;

    private final Path packageFile;

    private final JavaPackageFingerprinter javaPackageFingerprinter;

    private final ArchiveExtractorFactory archiveExtractorFactory;

    private final FileDigester digester;

    private final FilesWrapper filesWrapper;

    private final JavaHomeExecTester javaHomeExecTester;

    private final JavaHomeFactory javaHomeFactory;

    private final AtomicPathMover atomicPathMover;

    private final OS currentOs;

    private final CPU currentCpu;

    /**
     * Null until getFingerprint first succeeds; after that it is reused for the life of this
     * object.
     */
    private JavaPackageFingerprint fingerprint;

    JavaPackage(Path packageFile,
                JavaPackageFingerprinter javaPackageFingerprinter,
                ArchiveExtractorFactory archiveExtractorFactory,
                FileDigester digester,
                FilesWrapper filesWrapper,
                JavaHomeExecTester javaHomeExecTester,
                JavaHomeFactory javaHomeFactory,
                AtomicPathMover atomicPathMover,
                OS currentOs,
                CPU currentCpu) {
        this.packageFile = requireNonNull(packageFile);
        this.javaPackageFingerprinter = requireNonNull(javaPackageFingerprinter);
        this.archiveExtractorFactory = requireNonNull(archiveExtractorFactory);
        this.digester = requireNonNull(digester);
        this.filesWrapper = requireNonNull(filesWrapper);
        this.javaHomeExecTester = requireNonNull(javaHomeExecTester);
        this.javaHomeFactory = requireNonNull(javaHomeFactory);
        this.atomicPathMover = requireNonNull(atomicPathMover);
        this.currentOs = requireNonNull(currentOs);
        this.currentCpu = requireNonNull(currentCpu);
    }

    /**
     * If the fingerprinter throws, the field stays null and the next call fingerprints the file
     * again.
     */
    public JavaPackageFingerprint getFingerprint() throws IOException {
        if (fingerprint == null) {
            fingerprint = javaPackageFingerprinter.fingerprint(packageFile);
        }
        return fingerprint;
    }

    public Path install(Path destination, Path temporaryDirectory) throws IOException {
        requireNonNull(destination);
        requireNonNull(temporaryDirectory);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Beginning install: pkg=[%s] target=[%s] temp=[%s]",
                    packageFile.toAbsolutePath().normalize(),
                    destination.toAbsolutePath().normalize(),
                    temporaryDirectory.toAbsolutePath().normalize()));
        }

        // Runs before the file is hashed for its name or extracted, so a package for the wrong OS,
        // CPU or version fails without that work.
        fastTestJavaPackage();

        ArchiveExtractor extractor = createExtractor();

        Path javaDir = destination.resolve(getPackageName());
        if (log.isDebugEnabled()) {
            log.debug("Planned move destination: " + javaDir.toAbsolutePath().normalize());
        }
        // NOFOLLOW_LINKS makes a symlink at the target count as present even when it dangles, so
        // nothing is moved onto it.
        if (filesWrapper.exists(javaDir, NOFOLLOW_LINKS)) {
            throw new PackageAlreadyInstalledException("package already installed: name=" + javaDir.getFileName());
        }

        // The archive may wrap its content in a directory; ExtractionDirectorySearcher picks the
        // directory inside the temporary area to install.
        extractor.extract(packageFile, temporaryDirectory);
        Path directory = findExtractedDirectory(temporaryDirectory);

        if (log.isDebugEnabled()) {
            log.debug("Planned move\u00a0source: " + directory.toAbsolutePath().normalize());
        }

        // Testing the extracted copy before the move means a package that fails never appears
        // under the destination; the failure surfaces as BadJavaPackageException.
        execTestJavaPackage(directory);

        // Moving last keeps the target directory absent until it is fully extracted, tested and
        // holds its cached test result.
        atomicPathMover.move(directory, javaDir);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Completed install: src=[%s] dst=[%s]",
                    directory.toAbsolutePath().normalize(),
                    javaDir.toAbsolutePath().normalize()));
        }

        return javaDir;
    }

    private void execTestJavaPackage(Path location) throws IOException {
        // The extracted directory is treated as a Java homes directory member and the tester runs
        // the home that JavaHome reports for it. A valid result's output is stored as UTF-8 in the
        // cache file, and an invalid one throws with its failure text.
        JavaHome javaHome = javaHomeFactory.createForJavaHomesDirectoryMember(location);
        JavaHomeExecTestResult result = javaHomeExecTester.test(javaHome.getHome());
        if (result.isValid()) {
            Path file = location.resolve(CACHED_EXEC_TEST_RESULT_FILENAME);
            filesWrapper.write(file, result.getOutput().getBytes(UTF_8));
        } else {
            throw new BadJavaPackageException(result.getFailure());
        }
    }

    private void fastTestJavaPackage() throws IOException {
        // The checks run in a fixed order: known fingerprint, OS, CPU, then version. The first
        // that fails throws, so a message names only one mismatch.
        JavaPackageFingerprint fingerprint = getFingerprint();
        if (!fingerprint.isKnown()) {
            if (log.isDebugEnabled()) {
                log.debug("unrecognized java package detail:\n" + fingerprint.getDetail());
            }
            throw new BadJavaPackageException("unrecognized java package: fingerprint=" + fingerprint);
        }

        OS packageOs = fingerprint.getOs();
        if (packageOs != currentOs) {
            throw new BadJavaPackageException(String.format("java package not for current OS: current=%s pkg=%s", currentOs, packageOs));
        }

        CPU packageCpu = fingerprint.getCpu();
        if (packageCpu != currentCpu) {
            throw new BadJavaPackageException(String.format("java package not for current CPU: current=%s pkg=%s", currentCpu, packageCpu));
        }

        JavaVersion packageVersion = fingerprint.getVersion();
        if (packageVersion.compareTo(MIN_JAVA_VERSION) < 0) {
            throw new BadJavaPackageException(String.format("java package too old: min=%s pkg=%s", MIN_JAVA_VERSION, packageVersion));
        }
    }

    private ArchiveExtractor createExtractor() throws IOException {
        // Reuses the cached fingerprint, so its package format also selects the extractor.
        return archiveExtractorFactory.create(getFingerprint().getPackageFormat());
    }

    private Path findExtractedDirectory(Path tempDir) throws IOException {
        return new ExtractionDirectorySearcher(filesWrapper).search(tempDir);
    }

    private String getPackageName() throws IOException {
        // Archive extension and digest together form the name. With ".zip" in EXTENSIONS and
        // digest "abc", "jdk.zip" becomes "jdk-abc", and "jdk-abc.zip" also becomes "jdk-abc"
        // because the hash is not appended twice.
        String name = packageFile.getFileName().toString();
        name = removeExtensions(name);
        String hash = "-" + digester.digest(packageFile);
        if (!name.endsWith(hash)) {
            name += hash;
        }
        return name;
    }

    private String removeExtensions(final String s) {
        // Matching uses a lowercase copy but the substring is cut from the original, so "JDK.ZIP"
        // gives "JDK". Only the first matching extension is removed, and a name with none is
        // returned unchanged.
        String lower = s.toLowerCase(Locale.US);
        for (String ext : EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return s.substring(0, s.length() - ext.length());
            }
        }
        return s;
    }

}
