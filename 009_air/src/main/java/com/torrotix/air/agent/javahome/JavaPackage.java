/*
 * Validates one Java package file and installs it into a directory of Java homes. install first
 * checks the fingerprint against the current OS, the current CPU and a Java 8 minimum. It then
 * picks an extractor for the fingerprinted format and refuses a target name that already exists.
 * Next it extracts into a caller-given temporary directory, locates the extracted home and runs an
 * execution test on it, and only then moves it into place. The fingerprint is computed once and
 * shared by getFingerprint, fastTestJavaPackage and createExtractor. The target name is the file
 * name without its archive extension, plus a digest of the file.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.FilesWrapper;
import com.torrotix.air.agent.javahome.archive.ArchiveExtractor;
import com.torrotix.air.agent.javahome.archive.ArchiveExtractorFactory;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.JavaPackageFingerprint;
import com.torrotix.jpackfp.JavaPackageFingerprinter;
import com.torrotix.jpackfp.JavaVersion;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.PackageFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * An installable Java package.
 */
public class JavaPackage {
    /**
     * Name of the file inside an installed home that holds the output of a passing execution test;
     * it is written before the move, so it travels with the installation.
     */
    static final String CACHED_EXEC_TEST_RESULT_FILENAME = ".exec-test-result";

    private static final Logger log = Logger.getLogger( JavaPackage.class );

    /**
     * Every dotted extension of every package format except UNKNOWN, used by removeExtensions. The
     * first entry that matches wins, so when one extension is a suffix of another, their order
     * here decides how much of the name is cut.
     */
    private static final String[] EXTENSIONS = Arrays.stream( PackageFormat.values() )
            .filter( f -> f != PackageFormat.UNKNOWN )
            .map( PackageFormat::getExtensions )
            .flatMap( Collection::stream )
            .map( x -> "." + x )
            .toArray( String[]::new );

    private static final JavaVersion MIN_JAVA_VERSION = JavaVersion.JAVA8;

    private final Path packageFile;
    private final JavaPackageFingerprinter javaPackageFingerprinter;
    private final ArchiveExtractorFactory archiveExtractorFactory;
    private final FileDigester digester;
    private final FilesWrapper filesWrapper;
    private final JavaHomeExecTester javaHomeExecTester;
    private final JavaHomeFactory javaHomeFactory;
    private final OS currentOs;
    private final CPU currentCpu;

    /**
     * Filled lazily by getFingerprint and stays null until a fingerprinting call succeeds, so a
     * call that throws IOException is simply retried the next time.
     */
    private JavaPackageFingerprint fingerprint;

    JavaPackage(
            Path packageFile,
            JavaPackageFingerprinter javaPackageFingerprinter,
            ArchiveExtractorFactory archiveExtractorFactory,
            FileDigester digester,
            FilesWrapper filesWrapper,
            JavaHomeExecTester javaHomeExecTester,
            JavaHomeFactory javaHomeFactory,
            OS currentOs,
            CPU currentCpu ) {

        this.packageFile = packageFile;
        Objects.requireNonNull( packageFile );
        this.javaPackageFingerprinter = javaPackageFingerprinter;
        Objects.requireNonNull( javaPackageFingerprinter );
        this.archiveExtractorFactory = archiveExtractorFactory;
        Objects.requireNonNull( archiveExtractorFactory );
        this.digester = digester;
        Objects.requireNonNull( digester );
        this.filesWrapper = filesWrapper;
        Objects.requireNonNull( filesWrapper );
        this.javaHomeExecTester = javaHomeExecTester;
        Objects.requireNonNull( javaHomeExecTester );
        this.javaHomeFactory = javaHomeFactory;
        Objects.requireNonNull( javaHomeFactory );
        this.currentOs = currentOs;
        Objects.requireNonNull( currentOs );
        this.currentCpu = currentCpu;
        Objects.requireNonNull( currentCpu );
    }

    public JavaPackageFingerprint getFingerprint() throws IOException {
        if ( fingerprint == null ) {
            fingerprint = javaPackageFingerprinter.fingerprint( packageFile );
        }
        return fingerprint;
    }

    /**
     * Installs the package.
     * @param destination where the installation is placed as a subdirectory -- must not be null.
     * @param temporaryDirectory where temporary files are placed.
     * @return the path to the installation.
     * @throws IOException if an I/O error occurs.
     */
    public Path install( Path destination, Path temporaryDirectory ) throws IOException {
        // Calling getClass on a null reference throws NullPointerException, so these two lines
        // reject null arguments before any logging or work.
        destination.getClass();
        temporaryDirectory.getClass();

        if ( log.isDebugEnabled() ) {
            log.debug( String.format( "Beginning install: pkg=[%s] target=[%s] temp=[%s]",
                    packageFile.toAbsolutePath().normalize(),
                    destination.toAbsolutePath().normalize(),
                    temporaryDirectory.toAbsolutePath().normalize() ) );
        }

        // The cheap fingerprint checks run before anything is extracted, so a package for the
        // wrong platform, or one that is too old, fails without unpacking.
        fastTestJavaPackage();

        // Set up archive extractor.
        ArchiveExtractor extractor = createExtractor();

        Path javaDir = destination.resolve( getPackageName() );
        if ( log.isDebugEnabled() ) {
            log.debug( "Planned move destination: " + javaDir.toAbsolutePath().normalize() );
        }

        // NOFOLLOW_LINKS makes a symbolic link at javaDir count as existing even when its target
        // is missing. Doing the check before extraction avoids unpacking an archive that could not
        // be placed.
        if ( filesWrapper.exists( javaDir, LinkOption.NOFOLLOW_LINKS ) ) {
            throw new PackageAlreadyInstalledException( "package already installed: name=" + javaDir.getFileName() );
        }

        // Extract the package to a temporary directory.
        extractor.extract( packageFile, temporaryDirectory );

        // The directory returned here, not temporaryDirectory itself, is what gets tested and
        // moved.
        Path directory = findExtractedDirectory( temporaryDirectory );

        if ( log.isDebugEnabled() ) {
            log.debug( "Planned move\u00a0source: " + directory.toAbsolutePath().normalize() );
        }

        // Throws BadJavaPackageException if the extracted home fails the test, which stops install
        // before the move, so nothing appears under destination.
        execTestJavaPackage( directory );

        // If all goes well, move the temporary directory to its final location.
        filesWrapper.move( directory, javaDir, StandardCopyOption.ATOMIC_MOVE );

        if ( log.isDebugEnabled() ) {
            log.debug( String.format( "Completed install: src=[%s] dst=[%s]",
                    directory.toAbsolutePath().normalize(),
                    javaDir.toAbsolutePath().normalize() ) );
        }

        // The result is destination resolved with the name from getPackageName, for example
        // javahomes/openjdk-D.
        return javaDir;
    }

    private void execTestJavaPackage( Path location ) throws IOException {
        // Wraps the extracted location as a Java homes member so that the tester receives the path
        // from getHome.
        JavaHome javaHome = javaHomeFactory.createForJavaHomesDirectoryMember( location );
        JavaHomeExecTestResult result = javaHomeExecTester.test( javaHome.getHome() );
        if ( result.isValid() ) {
            // Cache result in case it can be used later.
            Path file = location.resolve( CACHED_EXEC_TEST_RESULT_FILENAME );
            // The test output is stored as UTF-8 bytes in location/.exec-test-result.
            filesWrapper.write( file, result.getOutput().getBytes( StandardCharsets.UTF_8 ) );
        }
        else {
            throw new BadJavaPackageException( result.getFailure() );
        }
    }

    /**
     * May throw selected subclasses of {@link BadJavaPackageException}.
     */
    private void fastTestJavaPackage() throws IOException {
        JavaPackageFingerprint fingerprint = getFingerprint();

        // An unrecognized fingerprint is rejected first, and its detail is only logged at debug
        // level.
        if ( !fingerprint.isKnown() ) {
            if ( log.isDebugEnabled() ) {
                log.debug( "unrecognized java package detail:\n" + fingerprint.getDetail() );
            }

            throw new BadJavaPackageException( "unrecognized java package: fingerprint=" + fingerprint );
        }

        // The checks run in the order known, OS, CPU, version, and the first mismatch throws; for
        // example, a LINUX package on a MACOS host gives "java package not for current OS:
        // current=MACOS pkg=LINUX".
        OS packageOs = fingerprint.getOs();
        if ( packageOs != currentOs )
            throw new BadJavaPackageException(
                    String.format( "java package not for current OS: current=%s pkg=%s", currentOs, packageOs ) );

        CPU packageCpu = fingerprint.getCpu();
        if ( packageCpu != currentCpu )
            throw new BadJavaPackageException(
                    String.format( "java package not for current CPU: current=%s pkg=%s", currentCpu, packageCpu ) );

        JavaVersion packageVersion = fingerprint.getVersion();
        // A negative compareTo rejects only versions older than JAVA8; JAVA8 itself passes.
        if ( packageVersion.compareTo( MIN_JAVA_VERSION ) < 0 )
            throw new BadJavaPackageException(
                    String.format( "java package too old: min=%s pkg=%s", MIN_JAVA_VERSION, packageVersion ) );
    }

    private ArchiveExtractor createExtractor() throws IOException {
        // Reads the format from the same cached fingerprint that the fast tests checked.
        return archiveExtractorFactory.create( getFingerprint().getPackageFormat() );
    }

    private Path findExtractedDirectory( Path tempDir ) throws IOException {
        // A new ExtractionDirectorySearcher is made on each call and shares this package's
        // FilesWrapper.
        return new ExtractionDirectorySearcher( filesWrapper ).search( tempDir );
    }

    /**
     * For example, if .zip is in EXTENSIONS and the file digest is D, openjdk.zip becomes
     * openjdk-D, while a file already named openjdk-D.zip stays openjdk-D instead of becoming
     * openjdk-D-D.
     */
    private String getPackageName() throws IOException {
        String name = packageFile.getFileName().toString();
        // Do not include file extension as part of filename.
        name = removeExtensions( name );
        // Include a digest to differentiate packages that have the same file name.
        String hash = "-" + digester.digest( packageFile );
        if ( !name.endsWith( hash ) ) {
            name += hash;
        }
        return name;
    }

    private String removeExtensions( String s ) {
        // Only the lowered copy is compared, using Locale.US so the result does not depend on the
        // default locale; the cut is applied to the original string, which keeps its case.
        String lower = s.toLowerCase( Locale.US );
        for ( String ext : EXTENSIONS ) {
            if ( lower.endsWith( ext ) ) {
                return s.substring( 0, s.length() - ext.length() );
            }
        }
        // A name with no known extension is returned unchanged.
        return s;
    }
}
