package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.ActiveJavaInfoHelper;
import com.torrotix.air.agent.comm.PathUtils;

import java.io.IOException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Factory for creating JavaHome instances.
 * Factors:
 * <ol>
 * <li>location - a pathname to the Java home or container within which there
 * may be a root Java home matching some filter (e.g. directory is or isn't a
 * Java home root)</li>
 * <li>name - derived from {@code location}. Calculates so that directory
 * separators don't leak into it</li>
 * <li>home - a pathname to the java home root</li>
 * <li>vendor - the Java vendor. Only non-empty for valid Java homes</li>
 * <li>version - the Java version. Only non-empty for valid Java homes</li>
 * <li>isUsable - whether Java home is valid (i.e. usable)</li>
 * </ol>
 * @see JavaHome
 */
public class JavaHomeFactory {
    private static final Logger log = Logger.getLogger(JavaHomeFactory.class);
    private final JavaHomeFastTester javaHomeFastTester;
    private final JavaHomeSearcherFactory javaHomeSearchFactory;
    private final ActiveJavaInfoHelper activeJavaInfoHelper;
    private final PathUtils pathUtils;

    /**
     * Creates the factory with the given Java home tester.
     * @param javaHomeFastTester the tester. Must not be null
     * @param javaHomeSearchFactory the factory for Java home searchers. Must not be null
     * @param activeJavaInfoHelper information about the running Java. Must not be null
     * @param pathUtils the path utilities. Must not be null
     */
    public JavaHomeFactory(JavaHomeFastTester javaHomeFastTester, JavaHomeSearcherFactory javaHomeSearchFactory, ActiveJavaInfoHelper activeJavaInfoHelper, PathUtils pathUtils) {
        this.javaHomeFastTester = Objects.requireNonNull(javaHomeFastTester);
        this.javaHomeSearchFactory = Objects.requireNonNull(javaHomeSearchFactory);
        this.activeJavaInfoHelper = Objects.requireNonNull(activeJavaInfoHelper);
        this.pathUtils = Objects.requireNonNull(pathUtils);
    }
    
    /**
     * Creates a JavaHome based on the given location
     * using a shallow search strategy.
     * @param location the location to use when creating the JavaHome
     * @return the JavaHome for the given path
     */
    public JavaHome createWithShallowSearch(Path location) {
        // If the search finds nothing or fails, the location itself is used as the home.
        return create(location, this::getJavaHomeShallow);
    }

    /**
     * Creates a JavaHome based on the given location
     * using a deep search strategy.
     * @param location the location to use when creating the JavaHome
     * @return the JavaHome for the given path
     */
  public JavaHome createForJavaHomesDirectoryMember(Path location) {
    return create(location, this::getJavaHomeDeep);
  }
  
  /**
   * Creates the JavaHome for the java home that the agent was started with.
   * @return the JavaHome for the java home that the agent was started with
   */
  public JavaHome createActive() {
      // Not tested. It is always usable, with vendor and version from the running JVM and location
      // used as home. Optional.of throws NullPointerException if the helper returns null.
      Path location = activeJavaInfoHelper.getHome();
      String name = getName(location);
      Path home = location;
      return new JavaHome(name, location, home, Optional.of(activeJavaInfoHelper.getVendor()), Optional.of(activeJavaInfoHelper.getVersion()), true);
  }
  
  /**
   * Determines if two Java homes are the same. They are the same if they're at
   * the same location or one is a child of the other. Null is allowed.
   * @param left first Java home
   * @param right second Java home
   * @return true if they're the same, false otherwise
   */
  public boolean isSame(JavaHome left, JavaHome right) throws IOException {
      // The same instance, or both null, gives true. Exactly one null gives false. Otherwise each
      // location is checked against the other's home.
      return left == right
              || left != null
              && right != null
              && (isSameOrDescendant(left, right)
                      || isSameOrDescendant(right, left));
  }
  
  /**
   * Creates a new JavaHome from canonical and active. The new instance is
   * canonical i.e. the name, location and home are from canonical. The vendor,
   * version and valid fields are taken from active.
   * @param canonical use this JavaHome's canonical path as location. Must not be null
   * @param active use this JavaHome's test results. Must not be null
   * @return a new instance as specified. Never null
   */
  public JavaHome merge(JavaHome canonical, JavaHome active) {
      // Name, location and home come from canonical. Vendor, version and usable come from active.
      return new JavaHome(canonical.getName(), canonical.getLocation(), canonical.getHome(), active.getVendor(), active.getVersion(), active.isUsable());
  }

  private String getName(Path location) {
    // For a root path getFileName() is null, so this throws NullPointerException.
    return location.getFileName().toString();
  }
  
  private JavaHome create(Path location, Function<Path, Path> locationSearcher) {
    // Normalizing first keeps the name meaningful. For example, "/opt/java/jdk/." gives name "jdk"
    // rather than ".".
    location = location.toAbsolutePath().normalize();
      String name = getName(location);
      Path home = locationSearcher.apply(location);
      // Only the fast tester runs here. Its result alone sets vendor, version and usable.
      JavaHomeTestResult result = javaHomeFastTester.test(home);
      return new JavaHome(name, location, home, result.getVendor(), result.getVersion(), result.isValid());
  }
  
  private Path getJavaHomeShallow(Path location) {
      return getJavaHome(location, javaHomeSearchFactory.createShallow());
  }
  
  private Path getJavaHomeDeep(Path location) {
      return getJavaHome(location, javaHomeSearchFactory.createDeep());
  }

  /**
   * Never throws. A failed search is logged and treated like finding nothing.
   */
  private Path getJavaHome(Path location, JavaHomeSearcher searcher) {
      try {
          Optional<Path> result = searcher.search(location);
          if (log.isDebugEnabled() && !result.isPresent()) {
              log.debug(String.format("Java home search found nothing: location=[%s]", location));
          }
          return result.orElse(location);
      }
      catch (IOException e) {
          if (log.isDebugEnabled()) {
              log.debug(String.format("Java home search failed: location=[%s]", location), e);
          }
          return location;
      }
  }
  
  private boolean isSameOrDescendant(JavaHome left, JavaHome right) throws IOException {
      try {
          // Left's location is compared with right's home. A location that is not a directory
          // gives false, while other IOExceptions propagate.
          return pathUtils.getDirectory(left.getLocation()).isSameOrDescendantPath(right.getHome());
      }
      catch (NotDirectoryException e) {
          if (log.isDebugEnabled()) {
              log.debug(String.format(
                      "isSameOrDescendant: returning false: path is not a directory: left=[%s] right=[%s]",
                      left.getLocation(), right.getLocation()), e);
          }
          return false;
      }
  }
}
