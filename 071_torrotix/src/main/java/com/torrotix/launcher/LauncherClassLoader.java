/*
 * Extends URLClassLoader over a ClassPathConfig's jar files and class directories. Class and
 * resource lookups use the usual parent-first delegation, or in child-first mode search this
 * loader's own URLs before the parent. Native library lookups search the config's native
 * directories in order before the default search.
 */
package com.torrotix.launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads classes and resources from the class path of a ClassPathConfig and native libraries from
 * its native directories. Parent-first by default; child-first looks in its own class path
 * before asking the parent.
 */
public class LauncherClassLoader extends URLClassLoader {
    private final List<File> nativeLibraryDirectories;
    private final boolean childFirst;

    public LauncherClassLoader(ClassPathConfig config) {
        this(config, false);
    }

    public LauncherClassLoader(ClassPathConfig config, boolean childFirst) {
        this(config, LauncherClassLoader.class.getClassLoader(), childFirst);
    }

    public LauncherClassLoader(ClassPathConfig config, ClassLoader parent, boolean childFirst) {
        // The class path becomes URLs once, here, so later additions to the config's lists do not
        // reach this loader; the native directories are copied for the same reason.
        super(toURLs(config.getClassPath()), parent);
        this.nativeLibraryDirectories = new ArrayList<File>(config.getNativeLibraryDirectories());
        this.childFirst = childFirst;
    }

    private static URL[] toURLs(List<File> files) {
        URL[] result = new URL[files.size()];
        for (int i = 0; i < result.length; i++) {
            try {
                // toURI ends the URL with a slash only for a directory that exists now, and
                // URLClassLoader reads a slash-ended URL as a directory and any other as a jar.
                result[i] = files.get(i).toURI().toURL();
            }
            catch (MalformedURLException e) {
                throw new IllegalArgumentException(files.get(i).toString(), e);
            }
        }
        return result;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!childFirst) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> result = findLoadedClass(name);
            if (result == null) {
                try {
                    result = findClass(name);
                }
                catch (ClassNotFoundException | SecurityException e) {
                    // Not found locally, or refused, for instance by defineClass for a java.*
                    // name, so the parent loads it unresolved and resolution happens below.
                    result = super.loadClass(name, false);
                }
            }
            if (resolve) {
                resolveClass(result);
            }
            return result;
        }
    }

    @Override
    public URL getResource(String name) {
        URL result = childFirst ? findResource(name) : null;
        return result != null ? result : super.getResource(name);
    }

    @Override
    protected String findLibrary(String libname) {
        // For example "foo" maps to "libfoo.so" on Linux and "foo.dll" on Windows. The first
        // directory holding that file wins; otherwise the inherited lookup returns null and the
        // JVM searches java.library.path.
        String fileName = System.mapLibraryName(libname);
        for (File dir : nativeLibraryDirectories) {
            File file = new File(dir, fileName);
            if (file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        return super.findLibrary(libname);
    }
}
