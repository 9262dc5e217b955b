package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.NotInDirectoryException;
import com.torrotix.air.agent.comm.PathUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Directory whose subdirectories are the installed Java homes. Subdirectories whose names start
 * with TMP_DIR_PREFIX are in-progress installs and are never reported as members.
 */
public class JavaHomesDirectory {
    /**
     * The maximum number of installed members.
     */
    public static final int MAX_MEMBERS = 16;

    private static final Logger log = Logger.getLogger( JavaHomesDirectory.class );

    private static final String TMP_DIR_PREFIX = ".tmp-";

    private final PathUtils.Directory directory;
    private final JavaHomeFactory javaHomeFactory;

    public JavaHomesDirectory( PathUtils.Directory directory, JavaHomeFactory javaHomeFactory ) {
        this.directory = directory;
        Objects.requireNonNull( directory );
        this.javaHomeFactory = javaHomeFactory;
        Objects.requireNonNull( javaHomeFactory );
    }

    /**
     * Gets the directory that stores the installations.
     * @return the directory that stores the installations.
     */
    public Path getLocation() {
        return directory.getPath();
    }

    /**
     * Gets the installed members.
     * @return the installed members.
     * @throws IOException if an I/O error occurs.
     */
    public List<JavaHome> getMembers() throws IOException {
        // Try-with-resources closes the directory listing after it has been collected.
        try ( Stream<PathUtils.Directory> members = getMemberDirectories() ) {
            return members
                    .map( PathUtils.Directory::getPath )
                    .map( javaHomeFactory::createForJavaHomesDirectoryMember )
                    .collect( Collectors.toList() );
        }
    }

    /**
     * Deletes the specified member.
     * @param member the member to delete -- must not be null.
     * @throws IOException if an I/O error occurs.
     * @throws BadJavaHomeException if the member is not inside this directory.
     */
    public void deleteMember( JavaHome member ) throws IOException {
        Path location = member.getLocation();
        try {
            directory.deleteChildPath( location );
        }
        catch ( NotInDirectoryException e ) {
            // A path outside this directory surfaces as BadJavaHomeException instead of the
            // lower-level exception.
            throw new BadJavaHomeException(
                    String.format( "not a member: location={%s} javahomes={%s}", location, getLocation() ), e );
        }
    }

    /**
     * Adds the specified package to the installation.
     * @param javaPackage the package -- must not be null.
     * @return the installed member.
     * @throws IOException if an I/O error occurs.
     * @throws TooManyJavaPackagesException if the maximum number of members has been reached.
     */
    public JavaHome addMember( JavaPackage javaPackage ) throws IOException {
        // Temporary directories are excluded, so at most MAX_MEMBERS (16) real members can exist.
        // When there are already 16, the 17th add is rejected.
        try ( Stream<PathUtils.Directory> members = getMemberDirectories() ) {
            if ( members.count() >= MAX_MEMBERS )
                throw new TooManyJavaPackagesException( String.format( "too many java packages: limit=%d", MAX_MEMBERS ) );
        }

        // Create temporary directory for intermediate files.
        try ( PathUtils.TempDirectory temp = directory.createTempDirectory( TMP_DIR_PREFIX ) ) {
            // Install to new location.
            Path newLocation = javaPackage.install( getLocation(), temp.getPath() );
            // The package moves its result out of the temp directory before this returns. Closing
            // the temp directory afterwards leaves the new member in place.
            return javaHomeFactory.createForJavaHomesDirectoryMember( newLocation );
        }
    }

    /**
     * Finds the first member that is the home itself or contains it. Empty when no member does.
     */
    public Optional<JavaHome> getCanonicalMember( JavaHome javaHome ) throws IOException {
        Path home = javaHome.getHome();
        try ( Stream<PathUtils.Directory> members = getMemberDirectories() ) {
            return members
                    .filter( member -> isSameOrDescendant( member, home ) )
                    .findFirst()
                    .map( PathUtils.Directory::getPath )
                    .map( javaHomeFactory::createForJavaHomesDirectoryMember );
        }
        catch ( UncheckedIOException e ) {
            // Unwraps the IOException that isSameOrDescendant wrapped to pass through the stream
            // lambda, so callers see the declared type.
            throw e.getCause();
        }
    }

    /**
     * Gets an installed member by name.
     * @param name the name (i.e., file name) of the installation -- must not be null.
     * @return the member.
     * @throws IOException if an I/O error occurs.
     */
    public Optional<JavaHome> getMemberByName( String name ) throws IOException {
        return resolveToMemberPath( name ).map( javaHomeFactory::createForJavaHomesDirectoryMember );
    }

    /**
     * Gets the members, excluding temporary directories.
     * @return the members, excluding temporary directories.
     * @throws IOException if an I/O error occurs.
     */
    private Stream<PathUtils.Directory> getMemberDirectories() throws IOException {
        // A missing directory counts as having no members rather than being an error, so
        // addMember's limit check passes before it exists.
        try {
            return directory.listDirectories().filter( this::isNotTemporary );
        }
        catch ( NoSuchFileException e ) {
            if ( log.isDebugEnabled() ) {
                log.debug( "java homes directory not found: path=" + getLocation(), e );
            }

            return Stream.empty();
        }
    }

    private boolean isSameOrDescendant( PathUtils.Directory member, Path path ) {
        try {
            return member.isSameOrDescendantPath( path );
        }
        catch ( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    private boolean isNotTemporary( PathUtils.Directory dir ) {
        // Must use the same prefix that addMember gives createTempDirectory, or in-progress
        // installs would be listed as members.
        return !dir.getName().startsWith( TMP_DIR_PREFIX );
    }

    private Optional<Path> resolveToMemberPath( String name ) throws IOException {
        // Returns empty, not an exception, when isChildPath rejects the resolved name.
        Path javaHomeResolved = directory.resolve( name );
        if ( directory.isChildPath( javaHomeResolved ) )
            return Optional.of( javaHomeResolved );
        else
            return Optional.empty();
    }
}
