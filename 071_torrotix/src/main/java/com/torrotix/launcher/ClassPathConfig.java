package com.torrotix.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The class path and native library directories of a LauncherClassLoader, read from a UTF-8
 * class-path file: one entry a line, blank lines and lines starting with # skipped. A line
 * "native=DIR" names a native library directory; any other line is a jar file or class
 * directory, and "DIR/*" stands for every .jar file in DIR (in name order). Relative paths are
 * resolved against the directory of the class-path file.
 */
public class ClassPathConfig {
    private static final String NATIVE_PREFIX = "native=";

    private final List<File> classPath = new ArrayList<File>();
    private final List<File> nativeLibraryDirectories = new ArrayList<File>();

    public ClassPathConfig(File file) throws IOException {
        File base = file.getAbsoluteFile().getParentFile();
        BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith(NATIVE_PREFIX)) {
                    addNativeLibraryDirectory(resolve(base, line.substring(NATIVE_PREFIX.length()).trim()));
                }
                else if (line.endsWith("/*")) {
                    File dir = resolve(base, line.substring(0, line.length() - 2));
                    File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
                    if (jars == null) {
                        throw new IOException("Not a directory: " + dir);
                    }
                    Arrays.sort(jars);
                    for (File jar : jars) {
                        addJarFile(jar);
                    }
                }
                else {
                    addJarFile(resolve(base, line));
                }
            }
        }
        finally {
            in.close();
        }
    }

    private static File resolve(File base, String path) {
        File result = new File(path);
        return result.isAbsolute() ? result : new File(base, path);
    }

    /**
     * Adds a jar file or class directory to the end of the class path.
     */
    public void addJarFile(File file) {
        classPath.add(file);
    }

    public void addNativeLibraryDirectory(File dir) {
        nativeLibraryDirectories.add(dir);
    }

    public List<File> getClassPath() {
        return classPath;
    }

    public List<File> getNativeLibraryDirectories() {
        return nativeLibraryDirectories;
    }
}
