/*
 * Bootstraps the compact agent. It checks the install layout, builds a LauncherClassLoader from
 * the classpath configuration file, reloads itself and CompactAgentLifecycleController through
 * that loader, and invokes the controller's static main with the original arguments. Each layout
 * or loader failure prints an ERROR line to stderr and exits with status 1.
 */
package com.torrotix.air.agent;

import com.torrotix.launcher.ClassPathConfig;
import com.torrotix.launcher.LauncherClassLoader;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

public class CompactAgentLauncher {
    public static void main(String[] args) throws Exception {
        AgentPathHelper agentPathHelper = AgentPathHelper.create();
        if (agentPathHelper.isSplitInstall()) {
            terminate("Split install not supported", null);
            // Never reached, because terminate calls System.exit; the throw lets the compiler see
            // that this path ends.
            throw new AssertionError();
        }
        // Relative paths such as the "../conf" constants assume this working directory.
        if (!Files.isSameFile(agentPathHelper.getWorkingDirectory(), agentPathHelper.getBinDirectory())) {
            terminate("Working directory not set to AGENT_HOME/bin", null);
            throw new AssertionError();
        }

        final ClassLoader classLoader = newClassLoader(agentPathHelper.getClasspathConfFile());

        // Loading this class through the new loader checks that the loader defines launcher
        // classes itself rather than handing back the copy already loaded by the parent.
        loadClass(classLoader, CompactAgentLauncher.class.getName());
        final Class<?> mainClass = loadClass(classLoader, "com.torrotix.air.agent.CompactAgentLifecycleController");
        final Method mainMethod = mainClass.getMethod("main", String[].class);
        mainMethod.invoke(null, new Object[]{args});
    }

    static Class<?> loadClass(ClassLoader classLoader, String className) throws Exception {
        final Class<?> klass = classLoader.loadClass(className);
        // Rejects any class whose defining loader is not the launcher loader, such as one supplied
        // by a parent loader.
        if (klass.getClassLoader() != classLoader) {
            throw new RuntimeException(String.format("class loader contamination: %s not loaded by launcher class loader", className));
        }
        return klass;
    }

    private static ClassLoader newClassLoader(final Path classPathConfigPath) {
        try {
            final ClassPathConfig config = new ClassPathConfig(classPathConfigPath.toFile());
            return new LauncherClassLoader(config, true);
        }
        catch (IOException e) {
            terminate("Unable to initialize class loader: ", e);
            throw new AssertionError();
        }
    }

    /**
     * The message and exception text are printed while holding the stream's lock, so other writers
     * cannot interleave. The exception message is appended with no separator, which is why callers
     * end msg with ": ".
     */
    private static void terminate(final String msg, final Exception e) {
        final PrintStream err = System.err;
        synchronized(err) {
            err.print("ERROR: ");
            err.print(msg);
            if (e != null) {
                err.print(e.getMessage());
            }
            err.println();
            if (e != null) {
                e.printStackTrace(err);
            }
        }
        System.exit(1);
    }
}
