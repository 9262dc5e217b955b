/*
 * Builds upgrade jars at run time from compiled classes and example files, runs them in child JVMs
 * and checks the files their Ant builds write. upgradeJar is public and static, and the agent and
 * SSH installer tests reuse it for their own upgrade jars. java runs the JDK that runs the tests,
 * waits for the child to exit and returns its exit code. The last test calls Stage1Install
 * in-process to check how given properties merge into an install properties file.
 */
package com.torrotix.agent.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torrotix.launcher.ClassPathConfig;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Upgrade and install from an upgrade jar as the monitor and the SSH installer start them. */
public class Stage1Test {
    @TempDir
    Path tmp;

    /**
     * Writes an upgrade jar like the shipped one: Main-Class Stage1Upgrade (compact-aware), the launcher classes,
     * and agent-upgrade/ from 008_upgrade/example with Ant's jars in its ant/lib (if withUpgrade).
     */
    public static File upgradeJar(Path dir, boolean withUpgrade) throws Exception {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Stage1Upgrade.class.getName());
        mf.getMainAttributes().putValue("Compact-Aware", "true");
        File jar = dir.resolve("air-agentupgrade.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            // The classes location is taken from Stage1's code source and must be a class
            // directory, because add walks the resolved package path as a directory tree.
            Path classes = Path.of(Stage1.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Each package is copied whole; a package a.b becomes the entry prefix a/b, so every
            // class keeps its class-path name inside the jar.
            for (Class<?> pkg : new Class<?>[] {Stage1.class, ClassPathConfig.class}) {
                String pkgDir = pkg.getPackageName().replace('.', '/');
                add(out, classes.resolve(pkgDir), pkgDir);
            }
            if (withUpgrade) {
                // This relative path is resolved against the working directory of the test run.
                add(out, Path.of("008_upgrade/example/agent-upgrade"), "agent-upgrade");
                for (Class<?> c : new Class<?>[] {org.apache.tools.ant.Main.class,
                        org.apache.tools.ant.launch.Launcher.class}) {
                    // The jar that holds each Ant class is copied unchanged under
                    // agent-upgrade/ant/lib, keeping its file name.
                    Path antJar = Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
                    out.putNextEntry(new JarEntry("agent-upgrade/ant/lib/" + antJar.getFileName()));
                    Files.copy(antJar, out);
                }
            }
        }
        return jar;
    }

    /**
     * Adds every regular file under dir as an entry named prefix plus its relative path, with
     * backslashes turned into slashes so Windows paths still give valid entry names. For example,
     * dir/x/y.txt with prefix p becomes p/x/y.txt. Directories get no entries of their own.
     */
    private static void add(JarOutputStream out, Path dir, String prefix) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(prefix + "/" + dir.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, out);
            }
        }
    }

    /**
     * Standard error is merged into standard output, and both overwrite upgrade.out in cwd; the
     * call blocks until the child exits.
     */
    static int java(File cwd, String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java");
        pb.command().addAll(java.util.Arrays.asList(args));
        pb.directory(cwd).redirectErrorStream(true).redirectOutput(new File(cwd, "upgrade.out"));
        return pb.start().waitFor();
    }

    @Test
    public void upgradeRunsTheAntBuildOfTheJar() throws Exception {
        // Canonicalized because the path is embedded in the expected text of upgraded.txt.
        File root = Files.createDirectories(tmp.resolve("agent")).toFile().getCanonicalFile();
        String jar = upgradeJar(tmp, true).getPath();
        // The jar path is passed twice: once to -jar and once as the program's own argument.
        assertEquals(0, java(root, "-jar", jar, jar));
        assertEquals("upgraded " + root + " greeting=hello", Files.readString(root.toPath().resolve("upgraded.txt")));
        assertFalse(new File(root, "agent-upgrade").exists());

        // Written to a separate directory because upgradeJar always names its file
        // air-agentupgrade.jar and would otherwise overwrite the good jar; without agent-upgrade
        // content the run is expected to exit with 1.
        String noUpgrade = upgradeJar(Files.createDirectories(tmp.resolve("bad")), false).getPath();
        assertEquals(1, java(root, "-jar", noUpgrade, noUpgrade));
    }

    @Test
    public void installRunsTheInstallTargetWithTheInstallProperties() throws Exception {
        File cwd = tmp.toFile().getCanonicalFile();
        File dir = new File(cwd, "opt/agent");
        Files.writeString(tmp.resolve("install.properties"),
            "install.agent.dir=" + dir + "\nlocked/agent.name=agent-a\n");
        String jar = upgradeJar(tmp, true).getPath();
        // Stage1Install is not the manifest's main class, so it is started through -cp; the
        // properties file name is resolved in cwd.
        assertEquals(0, java(cwd, "-cp", jar, Stage1Install.class.getName(), jar, "install.properties"));
        assertEquals("installed " + dir + " name=agent-a greeting=hello",
            Files.readString(dir.toPath().resolve("installed.txt")));
    }

    @Test
    public void installPropertiesGivenWinOverTheBundledOnes() throws Exception {
        File file = tmp.resolve("install.properties").toFile();
        // The file holds the bundled values; the given property must replace locked/agent.name
        // while greeting, which is absent from the given set, keeps its bundled value.
        Files.writeString(file.toPath(), "locked/agent.name=default\ngreeting=hi\n");
        Properties given = new Properties();
        given.setProperty("locked/agent.name", "agent-a");
        new Stage1Install(tmp.toFile(), "agent-upgrade", file, file).updateInstallPropertiesFile(file, given);
        Properties merged = new Properties();
        // The file is read back so the assertions check what was written to disk, not the
        // in-memory properties.
        try (var in = Files.newBufferedReader(file.toPath())) {
            merged.load(in);
        }
        assertEquals("agent-a", merged.getProperty("locked/agent.name"));
        assertEquals("hi", merged.getProperty("greeting"));
    }
}
