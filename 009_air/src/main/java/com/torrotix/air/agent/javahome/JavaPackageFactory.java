/*
 * Holds the collaborators shared by all Java packages, checks them for null once, and hands them
 * to each new JavaPackage built for a given package file.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.FilesWrapper;
import com.torrotix.air.agent.javahome.archive.ArchiveExtractorFactory;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.JavaPackageFingerprinter;
import com.torrotix.jpackfp.OS;

import java.nio.file.Path;
import java.util.Objects;

public class JavaPackageFactory {
    private final JavaPackageFingerprinter javaPackageFingerprinter;
    private final ArchiveExtractorFactory archiveExtractorFactory;
    private final FilesWrapper filesWrapper;
    private final JavaHomeExecTester javaHomeExecTester;
    private final JavaHomeFactory javaHomeFactory;
    /**
     * Every package receives these values and compares them with its fingerprint before
     * installing.
     */
    private final OS currentOs;
    private final CPU currentCpu;

    public JavaPackageFactory(
            JavaPackageFingerprinter javaPackageFingerprinter,
            ArchiveExtractorFactory archiveExtractorFactory,
            FilesWrapper filesWrapper,
            JavaHomeExecTester javaHomeExecTester,
            JavaHomeFactory javaHomeFactory,
            OS currentOs, CPU currentCpu ) {

        this.javaPackageFingerprinter = javaPackageFingerprinter;
        Objects.requireNonNull( javaPackageFingerprinter );
        this.archiveExtractorFactory = archiveExtractorFactory;
        Objects.requireNonNull( archiveExtractorFactory );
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

    /**
     * Each package gets its own new FileDigester while the other collaborators are shared.
     * packageFile is not checked here, but the JavaPackage constructor rejects a null with
     * NullPointerException.
     */
    public JavaPackage create( Path packageFile ) {
        return new JavaPackage(
                packageFile,
                javaPackageFingerprinter,
                archiveExtractorFactory,
                new FileDigester(),
                filesWrapper,
                javaHomeExecTester,
                javaHomeFactory,
                currentOs,
                currentCpu );
    }
}
