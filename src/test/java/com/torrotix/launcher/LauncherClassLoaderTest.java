/*
 * Checks that a LauncherClassLoader built from a classpath file loads classes child-first or
 * parent-first, and finds native libraries in the folder that its native= entry names.
 */
package com.torrotix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherClassLoaderTest {

    @Test
    void loadsClassesAndNativeLibrariesNamedInClassPathFile(@TempDir Path dir) throws Exception {
        Path lib = Files.createDirectories(dir.resolve("native/x64"));
        Path so = Files.createFile(lib.resolve(System.mapLibraryName("probe")));
        Files.createDirectories(dir.resolve("lib"));
        // Comment and blank lines are mixed in, and native= is resolved against the classpath
        // file's folder, as the last assertion shows.
        Files.write(dir.resolve("classpath"), String.join("\n", "# test", "",
                Paths.get("target/test-classes").toAbsolutePath().toString(), "lib/*", "native=native/x64").getBytes());

        ClassPathConfig config = new ClassPathConfig(dir.resolve("classpath").toFile());
        LauncherClassLoader childFirst = new LauncherClassLoader(config, true);
        Class<?> c = childFirst.loadClass(LauncherClassLoaderTest.class.getName());
        // Child-first, the loader defines the test class itself but still takes java.lang.String
        // from the parent; the one-argument form hands back the class the application loader
        // already holds.
        assertSame(childFirst, c.getClassLoader());
        assertSame(String.class, childFirst.loadClass("java.lang.String"));
        assertSame(LauncherClassLoaderTest.class, new LauncherClassLoader(config).loadClass(c.getName()));

        // The file name comes from System.mapLibraryName (libprobe.so on Linux); findLibrary
        // returns its absolute path, or null when no file matches.
        assertEquals(so.toFile().getAbsolutePath(), childFirst.findLibrary("probe"));
        assertNull(childFirst.findLibrary("absent"));
        assertEquals(new File(dir.toFile(), "native/x64"), config.getNativeLibraryDirectories().get(0));
    }
}
