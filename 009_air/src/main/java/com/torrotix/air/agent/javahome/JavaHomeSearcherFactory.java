/*
 * Chooses, per operating system, how a Java home searcher compares file names, which relative java
 * launcher layouts it looks for, and whether executability counts, then builds a shallow or deep
 * searcher with those settings. The static block builds three unmodifiable pattern lists once.
 * createSupplier switches on the OS to pick a name comparison, one of those lists and the
 * executability flag, and wraps the chosen constructor in a supplier. createShallow and createDeep
 * reuse the OS given at construction, while the ForOs variants take one per call. Every call
 * returns a new searcher that shares this factory's FilesWrapper.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.FilesWrapper;
import com.torrotix.jpackfp.OS;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

public class JavaHomeSearcherFactory {
    /**
     * Single-name relative paths from which the patterns are assembled; for example CONTENTS,
     * HOME, BIN and JAVA together spell Contents/Home/bin/java.
     */
    private static final Path HOME = Paths.get( "Home" );
    private static final Path CONTENTS = Paths.get( "Contents" );
    private static final Path JRE = Paths.get( "jre" );
    private static final Path BIN = Paths.get( "bin" );
    private static final Path JAVA = Paths.get( "java" );
    private static final Path JAVA_EXE = Paths.get( "java.exe" );

    /**
     * Each list is unmodifiable, filled once in the static initializer, and keeps its order: linux
     * holds 2 patterns, macos 4 and windows 2.
     */
    public static final List<PathPattern> linuxPatterns;
    public static final List<PathPattern> macosPatterns;
    public static final List<PathPattern> windowsPatterns;
    static {
        //
        // Construct linux patterns -- these are used for both linux and macos.
        //

        List<PathPattern> linux = Arrays.asList(
                // (e.g.) jdk/bin/java
                new PathPattern( Collections.emptyList(), BIN, JAVA ),

                // (e.g.) jdk/jre/bin/java
                new PathPattern( Arrays.asList( JRE ), BIN, JAVA ));

        //noinspection Java9ListFactory
        linuxPatterns = Collections.unmodifiableList( linux );

        //
        // Construct mac patterns -- use linux patterns as alternatives.
        //

        List<PathPattern> preferred = Arrays.asList(
                // (e.g.) jdk/Contents/Home/bin/java
                new PathPattern( Arrays.asList( CONTENTS, HOME ), BIN, JAVA ),

                // (e.g.) jdk/Contents/Home/jre/bin/java
                new PathPattern( Arrays.asList( CONTENTS, HOME, JRE ), BIN, JAVA ));
        // The Linux layouts serve as the macOS fallback, so the two Contents/Home patterns come
        // first and the two Linux patterns follow them.
        List<PathPattern> alternative = linuxPatterns;

        // A new ArrayList is needed because Arrays.asList returns a fixed-size list, which cannot
        // take the appended fallback entries.
        List<PathPattern> macos = new ArrayList<>( preferred.size() + alternative.size() );
        macos.addAll( preferred );
        macos.addAll( alternative );

        macosPatterns = Collections.unmodifiableList( macos );

        //
        // Construct windows patterns.
        //

        List<PathPattern> windows = Arrays.asList(
                // (e.g.) jdk/bin/java.exe
                new PathPattern( Collections.emptyList(), BIN, JAVA_EXE ),

                // (e.g.) jdk/jre/bin/java.exe
                new PathPattern( Arrays.asList( JRE ), BIN, JAVA_EXE ));

        //noinspection Java9ListFactory
        windowsPatterns = Collections.unmodifiableList( windows );
    }

    /**
     * Constructs {@link JavaHomeSearcher} instances.
     */
    private interface JavaHomeSearcherCtor {
        /**
         * Constructs a {@link JavaHomeSearcher} instance.
         * @param filesWrapper used to access files on disk -- must not be null.
         * @param nameComparison compares file names of two paths.
         * @param patterns patterns to search for -- must not be null.
         * @param considerExecutability true to consider executability when selecting java bin/exe files,
         *                              false otherwise.
         * @return a new {@link JavaHomeSearcher} instance.
         */
        JavaHomeSearcher create( FilesWrapper filesWrapper,
                                 BiPredicate<Path, Path> nameComparison,
                                 List<PathPattern> patterns,
                                 boolean considerExecutability );
    }

    /**
     * Compares only the last name element of each path and ignores case; for example, path
     * jdk/bin/JAVA.EXE against name java.exe gives true. It is used for Windows and macOS.
     */
    public static boolean isNameEqualsCI( Path path, Path name ) {
        return getFileName( path ).equalsIgnoreCase( getFileName( name ) );
    }

    /**
     * Case-sensitive twin of isNameEqualsCI, used for Linux; jdk/bin/Java against java gives
     * false.
     */
    public static boolean isNameEqualsCS( Path path, Path name ) {
        return getFileName( path ).equals( getFileName( name ) );
    }

    private static String getFileName( Path path ) {
        return path.getFileName().toString();
    }

    /**
     * One launcher location relative to a candidate Java home: zero or more homeParts directories,
     * then the bin directory, then the executable. For example, homeParts [jre] with bin and java
     * stands for jdk/jre/bin/java. The constructor rejects a null for any of the three parts.
     */
    static class PathPattern {
        private final List<Path> homeParts;
        private final Path bin;
        private final Path exe;

        PathPattern( List<Path> homeParts, Path bin, Path exe ) {
            this.homeParts = homeParts;
            Objects.requireNonNull( homeParts );
            this.bin = bin;
            Objects.requireNonNull( bin );
            this.exe = exe;
            Objects.requireNonNull( exe );
        }

        List<Path> getHomeParts() {
            return homeParts;
        }

        Path getBin() {
            return bin;
        }

        Path getExe() {
            return exe;
        }
    }

    private final FilesWrapper filesWrapper;
    /**
     * Built in the constructor around the constructor's OS; each get runs createShallowForOs or
     * createDeepForOs again, so callers receive a fresh searcher, not a cached one.
     */
    private final Supplier<JavaHomeSearcher> defaultShallowSupplier;
    private final Supplier<JavaHomeSearcher> defaultDeepSupplier;

    public JavaHomeSearcherFactory( FilesWrapper filesWrapper, OS os ) {
        this.filesWrapper = filesWrapper;
        Objects.requireNonNull( filesWrapper );
        // Checking os here makes a null fail at construction, not later when a supplier runs.
        Objects.requireNonNull( os );
        //noinspection Convert2MethodRef
        this.defaultShallowSupplier = () -> createShallowForOs( os );
        //noinspection Convert2MethodRef
        this.defaultDeepSupplier = () -> createDeepForOs( os );
    }

    public JavaHomeSearcher createShallow() {
        return defaultShallowSupplier.get();
    }

    public JavaHomeSearcher createDeep() {
        return defaultDeepSupplier.get();
    }

    public JavaHomeSearcher createShallowForOs( OS os ) {
        return createSupplier( JavaHomeSearcher::new, os ).get();
    }

    public JavaHomeSearcher createDeepForOs( OS os ) {
        return createSupplier( JavaHomeSearcherDeep::new, os ).get();
    }

    /**
     * The OS is evaluated at this call, so an OS outside the three cases throws
     * UnsupportedFeatureException here, and a null OS makes the switch throw NullPointerException.
     * The returned supplier only captures the chosen values.
     */
    private Supplier<JavaHomeSearcher> createSupplier( JavaHomeSearcherCtor ctor, OS os ) {
        BiPredicate<Path, Path> nameComparison;
        List<PathPattern> patterns;
        boolean considerExecutability;
        switch ( os ) {
            case WINDOWS:
                nameComparison = JavaHomeSearcherFactory::isNameEqualsCI;
                patterns = windowsPatterns;
                // Windows searches for java.exe and ignores executability.
                considerExecutability = false;
                break;
            case MACOS:
                nameComparison = JavaHomeSearcherFactory::isNameEqualsCI;
                patterns = macosPatterns;
                considerExecutability = true;
                break;
            case LINUX:
                // Linux is the only case that compares names case-sensitively.
                nameComparison = JavaHomeSearcherFactory::isNameEqualsCS;
                patterns = linuxPatterns;
                considerExecutability = true;
                break;
            default:
                throw new UnsupportedFeatureException( "OS is not supported: " + os );
        }
        return () -> ctor.create( filesWrapper, nameComparison, patterns, considerExecutability );
    }
}
