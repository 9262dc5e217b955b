/*
 * Stores the configured Java home as the first line of a config file. setConfigured validates the
 * home with the fast tester and then the exec tester, writes the path to a uniquely named sibling
 * temp file, and moves that file over the config file atomically. getConfigured reads the first
 * line back, normalizes it, and builds a JavaHome with a shallow search. Reads and the replacing
 * move both synchronize on the object returned by getConfigLock, and both use the same encoding
 * rule.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.FilesWrapper;
import com.torrotix.air.agent.upgrade.OSHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Reads and writes the configured Java home.
 */
public class JavaHomeConfig {
    private static final Logger log = Logger.getLogger(JavaHomeConfig.class);
    private final Path javaHomeConfFile;
    private final OSHelper osHelper;
    private final JavaHomeFactory javaHomeFactory;
    private final JavaHomeFastTester javaHomeFastTester;
    private final JavaHomeExecTester javaHomeExecTester;
    private final FilesWrapper filesWrapper;
    private final Properties systemProperties;
    
    public JavaHomeConfig(Path javaHomeConfFile, OSHelper osHelper, JavaHomeFactory javaHomeFactory, JavaHomeFastTester javaHomeFastTester, JavaHomeExecTester javaHomeExecTester, FilesWrapper filesWrapper, Properties systemProperties) {
        this.javaHomeConfFile = Objects.requireNonNull(javaHomeConfFile);
        this.osHelper = Objects.requireNonNull(osHelper);
        this.javaHomeFactory = Objects.requireNonNull(javaHomeFactory);
        this.javaHomeFastTester = Objects.requireNonNull(javaHomeFastTester);
        this.javaHomeExecTester = Objects.requireNonNull(javaHomeExecTester);
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
        this.systemProperties = Objects.requireNonNull(systemProperties);
    }
    
    /**
     * The lock is this instance itself, so callers that synchronize on it are also excluded from
     * the reads and the move done here.
     */
    public Object getConfigLock() {
        return this;
    }
    
    public JavaHome getActive() {
        return javaHomeFactory.createActive();
    }
    
    /**
     * Empty when the file is missing or has no lines; otherwise the location is the normalized
     * stored path and the home comes from a shallow search.
     */
    public Optional<JavaHome> getConfigured() throws IOException {
        Path path = getConfiguredJavaHome();
        return path != null
                ? Optional.of(javaHomeFactory.createWithShallowSearch(path))
                : Optional.empty();
    }

    public void setConfigured(JavaHome javaHome) throws IOException {
        // Validation runs first, so an invalid home throws BadJavaHomeException before any file is
        // created.
        checkJavaHome(javaHome);
        // The random suffix gives each write its own temp file, named like "<config name>.<uuid>",
        // so concurrent writers never share one.
        String tempFile = javaHomeConfFile.getFileName().toString() + "." + UUID.randomUUID();
        // resolveSibling keeps the temp file in the config file's directory, because an atomic
        // move between different file stores is not possible.
        Path javaHomeTempFile = javaHomeConfFile.resolveSibling(tempFile);
        filesWrapper.createDirectories(javaHomeTempFile.getParent());
        // The write happens outside the lock; only the move has to be synchronized, because
        // readers see the file either before or after the move.
        filesWrapper.write(javaHomeTempFile, Collections.singleton(javaHome.getHome().toString()), getJavahomeConfEncoding());
        try {
            synchronized (getConfigLock()) {
                filesWrapper.move(javaHomeTempFile, javaHomeConfFile, StandardCopyOption.ATOMIC_MOVE);
            }
        }
        catch (IOException e) {
            // The temp file is removed only when the move fails, and the original exception is
            // then rethrown.
            filesWrapper.deleteIfExists(javaHomeTempFile);
            throw e;
        }
    }
    
    /**
     * Uses null rather than Optional for "nothing configured", covering both a missing file and an
     * empty file.
     */
    private Path getConfiguredJavaHome() throws IOException {
        try {
            List<String> lines;
            synchronized (getConfigLock()) {
                lines = filesWrapper.readAllLines(javaHomeConfFile, getJavahomeConfEncoding());
            }
            if (lines.isEmpty()) {
                return null;
            }
            // Only the first line counts. A relative path is resolved against the working
            // directory and "." and ".." segments are removed, so "jdk/../jre" becomes
            // "<cwd>/jre".
            return Paths.get(lines.get(0)).toAbsolutePath().normalize();
        }
        catch (NoSuchFileException e) {
            if (log.isDebugEnabled()) {
                log.debug("Java home config file not found: path=" + javaHomeConfFile, e);
            }
            return null;
        }
    }

    private Charset getJavahomeConfEncoding() {
        if (osHelper.isWindows()) { 
            return StandardCharsets.UTF_8;
        }
        else {
            String encoding = systemProperties.getProperty("system.default.encoding");
            // A null, empty or whitespace-only property falls back to the platform default. A
            // valid name is used trimmed, so " UTF-8 " becomes "UTF-8". An unknown name makes
            // Charset.forName throw.
            if (encoding == null || (encoding = encoding.trim()).isEmpty()) {
                return Charset.defaultCharset();
            }
            else {
                return Charset.forName(encoding);
            }
        }
    }

    /**
     * The quick check runs first, so the child-process test runs only for homes that pass it.
     */
    private void checkJavaHome(JavaHome javaHome) throws BadJavaHomeException {
        javaHomeFastTester.assertValid(javaHome.getHome());
        javaHomeExecTester.assertValid(javaHome.getHome());
    }
}
