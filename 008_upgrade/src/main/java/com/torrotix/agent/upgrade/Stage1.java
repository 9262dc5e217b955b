package com.torrotix.agent.upgrade;

import com.torrotix.launcher.ClassPathConfig;
import com.torrotix.launcher.LauncherClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Abstract launchpad for the agent upgrade.
 */
public abstract class Stage1 {

    protected final File agentRoot;
    protected final String offset;
    protected final File upgradeJarFile;

    /**
     * Constructor.
     * @param   agentRoot       The agent's installation root directory.
     * @param   offset          The relative location of the agent upgrade
     *                          component in the upgrade JAR.
     * @param   upgradeJarFile  A File object for the currently running JAR
     *                          file (the JAR we are launched from).
     */
    protected Stage1(File agentRoot, String offset, File upgradeJarFile) {
        if (agentRoot == null) {
            throw new NullPointerException("agentRoot");
        }

        if (upgradeJarFile == null) {
            throw new NullPointerException("upgradeJarFile");
        }

        this.agentRoot = agentRoot;
        this.offset = (offset != null ? offset : "");
        this.upgradeJarFile = upgradeJarFile;
    }

    /**
     * Executes the upgrade.
     * <p>
     * This method locates the agent upgrade components inside the JAR file &
     * extracts them to the pre-configured location agent root path (usually the
     * "agent-upgrade" directory).
     * <p>
     * This method then attempts to run the Stage 2 runner class (which
     * performs the actual ant build to upgrade the agent) using the new
     * classpath and native library path.
     * @return  0 for success, non-zero for failure.
     */
    public int execute() throws Throwable {
        File upgradeDirectory = new File(agentRoot, offset);
        // Removes anything left from an earlier run so files absent from this JAR cannot survive
        // into the new upgrade directory.
        cleanup(upgradeDirectory);
        unpack(upgradeDirectory, offset);

        Thread thread = Thread.currentThread();
        ClassLoader originalLoader = thread.getContextClassLoader();
        ClassLoader stage2Loader = getStage2ClassLoader(upgradeDirectory);
        // The context loader is switched before Stage 2 is loaded so that code inside Stage 2
        // looking up classes or resources through it sees the upgrade classpath; the finally block
        // restores it even when Stage 2 throws.
        thread.setContextClassLoader(stage2Loader);
        int code;

        try {
            // Stage 2 is looked up by name through the new loader, so it resolves against the
            // stage2classpath configuration when one is present.
            Class<?> stage2Class =
                stage2Loader.loadClass(
                    "com.torrotix.agent.upgrade.Stage2");

            // Stage 2 must expose a public execute(File) returning Integer and a public no-arg
            // constructor; a changed signature fails here at run time, not at compile time.
            Method stage2Execute = stage2Class.getMethod(
                "execute",
                File.class);

            Object stage2 = stage2Class.newInstance();
            Integer codeObj = (Integer)stage2Execute.invoke(
                stage2,
                upgradeDirectory);

            code = codeObj.intValue();
        }
        catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the caller sees the exception Stage 2 itself
            // threw.
            throw e.getCause();
        }
        finally {
            thread.setContextClassLoader(originalLoader);
        }

        // The unpacked files are removed only when Stage 2 reports 0; after a failure they are
        // left on disk.
        if (code == 0) {
            cleanup(upgradeDirectory);
        }

        return code;
    }

    /**
     * Unpacks the agent upgrade component from the JAR file to the specified
     * destination.
     * @param   destination     Location to unpack the upgrade to.  This must
     *                          not be null.
     * @param   offset          The relative location of the agent upgrade
     *                          component in the upgrade JAR.  This must not
     *                          be null.
     */
    protected void unpack(File destination, String offset) throws IOException {
        if (destination == null) {
            throw new NullPointerException("destination");
        }

        if (offset == null) {
            throw new NullPointerException("offset");
        }

        String upgradeJarPath = upgradeJarFile.getPath();
        String destinationPath = destination.getPath();
        System.out.println("Unpacking " + upgradeJarPath + ":" + offset +
            " to " + destinationPath);

        destination.mkdirs();
        // Zip entry names use forward slashes and no leading slash, so the offset is normalized to
        // match them as a prefix; for example "\agent-upgrade" becomes "agent-upgrade/".
        offset = normalizeOffset(offset);
        ZipFile zip = new ZipFile(upgradeJarFile);

        try {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();

                // Entries outside the offset are skipped; the rest keep their path below it, e.g.
                // "agent-upgrade/lib/a.jar" is written to destination/lib/a.jar.
                if (name.startsWith(offset)) {
                    String relativeName = name.substring(offset.length());
                    File file = new File(destination, relativeName);

                    if (entry.isDirectory()) {
                        file.mkdirs();
                    }
                    else {
                        // Parent directories are created here too because a JAR need not contain a
                        // directory entry before the files inside it.
                        File parent = file.getParentFile();
                        parent.mkdirs();
                        extract(zip, entry, file);
                    }
                }
            }
        }
        finally {
            try {
                // A close failure is ignored so it cannot replace an exception thrown while
                // extracting.
                zip.close();
            }
            catch (IOException swallow) {
                // do nothing
            }
        }
    }

    /**
     * Removes the specified file/directory from the file system.
     * @param   destination     The location to delete.
     */
    protected void cleanup(File destination) throws IOException {
        // Deletes depth-first: File.delete fails on a non-empty directory, so children go before
        // their parent.
        String path = destination.getPath();

        if (destination.isDirectory()) {
            File[] files = destination.listFiles();
            int length = files.length;
            for (int i = 0; i < length; i++) {
                cleanup(files[i]);
            }
        }

        System.out.println("Deleting " + path);
        // Deletion failures do not throw; a warning is printed only when the path still exists
        // afterwards.
        boolean successful = destination.delete();

        if (!successful && destination.exists()) {
            System.out.println("WARNING: Unable to delete " + path);
        }
    }

    /**
     * Extracts a file from the upgrade JAR file and writes it to the
     * destination file.
     * @param   zip             A ZipFile object for the upgrade JAR.
     * @param   entry           The zip entry for the file to extract.
     * @param   destination     The location to write the file to.  This must
     *                          not be null.
     */
    private void extract(ZipFile zip, ZipEntry entry, File destination)
            throws IOException {

        System.out.println("Extracting " + entry.getName() + " to " +
            destination.getAbsolutePath());

        InputStream in = new BufferedInputStream(zip.getInputStream(entry));

        try {
            // The nested try blocks close the zip input stream even if the output file cannot be
            // opened.
            OutputStream out = new BufferedOutputStream(
                new FileOutputStream(destination));

            try {
                byte[] buffer = new byte[512];
                int read = 0;

                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                out.flush();
            }
            finally {
                try {
                    out.close();
                }
                catch (IOException swallow) {
                    // do nothing
                }
            }
        }
        finally {
            try {
                in.close();
            }
            catch (IOException swallow) {
                // do nothing
            }
        }
    }

    /**
     * Normalizes the path offset.
     */
    private String normalizeOffset(String offset) {
        // Replace backslashes with forward slashes.
        offset = offset.replace('\\', '/');

        // Strip leading slash
        if (offset.length() > 0 && offset.charAt(0) == '/') {
            offset = offset.substring(1);
        }

        // Append trailing slash
        if (offset.length() > 0 &&
                offset.charAt(offset.length() - 1) != '/') {
            // The trailing slash keeps the prefix from also matching sibling entries such as
            // "agent-upgrade2/file".
            offset += '/';
        }

        // Examples: "/agent-upgrade" gives "agent-upgrade/", "a\b" gives "a/b/", and an empty
        // offset stays empty and matches every entry.
        return offset;
    }

    /**
     * Retrieves the Stage 2 class loader to use for the agent upgrade build.
     * @param   upgradeDirectory        The location of the upgraded bits.
     * @return  A ClassLoader to use for Stage 2.
     */
    protected ClassLoader getStage2ClassLoader(File upgradeDirectory)
            throws IOException {

        ClassLoader result;
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        String resource = "stage2classpath";
        File config = new File(upgradeDirectory, resource);
        System.out.println("Checking for classpath configuration at " +
            config.getAbsolutePath());

        // Use the current context class loader if no stage2classpath file exists.
        if (!config.isFile()) {
            System.out.println("Classpath configuration not found");
            // Without a stage2classpath file, Stage 2 must be loadable from the current context
            // class loader.
            result = original;
        }
        else {
            System.out.println("Classpath configuration found");
            ClassPathConfig cfg = new ClassPathConfig(config);
            // Adds the running JAR so classes packaged in it stay visible through the new loader.
            cfg.addJarFile(upgradeJarFile);

            // Add native library directory
            String nativePathOffset = getNativePathOffset();
            if (nativePathOffset != null) {
                File nativeLibraryDirectory = new File(upgradeDirectory, "native");
                // Native libraries are looked up under native/<os>/<arch> below the upgrade
                // directory, e.g. native/linux/x64 on 64-bit Linux.
                nativeLibraryDirectory = new File(
                    nativeLibraryDirectory,
                    nativePathOffset);

                cfg.addNativeLibraryDirectory(nativeLibraryDirectory);
            }

            // Create the Stage 2 class loader
            result = new LauncherClassLoader(cfg, original, true);
        }

        return result;
    }

    /**
     * Retrieves the agent native library path offset.
     * @return  The native library path offset.
     */
    private String getNativePathOffset() {
        String os = getOs();
        String arch = getArch();
        String result = null;

        // Null unless both the OS and the architecture were recognised.
        if (os != null && arch != null) {
            result = os + File.separator + arch;
        }

        return result;
    }

    /**
     * Retrieves a String representation of the operating system.
     * @return  The operating system.
     */
    private String getOs() {
        String result = null;
        // Locale.US keeps lowercasing independent of the default locale, whose rules can change
        // letters such as "I".
        String name = System.getProperty("os.name").toLowerCase(Locale.US);

        if (name.indexOf("windows") > -1) {
            result = "windows";
        }
        else if (name.indexOf("os/2") > -1) {
            result = "os2";
        }
        else if (name.indexOf("netware") > -1) {
            result = "netware";
        }
        else if (name.indexOf("mac") > -1 &&
                name.endsWith("x")) {

            // A lowercased "mac os x" ends in "x" and maps to macosx; any other name containing
            // "mac" falls through to the next branch, so these two tests must stay in this order.
            result = "macosx";
        }
        else if (name.indexOf("mac") > -1) {
            result = "mac";
        }
        else if (name.indexOf("sunos") > -1 ||
                name.indexOf("solaris") > -1) {

            result = "solaris";
        }
        else if (name.indexOf("aix") > -1) {
            result = "aix";
        }
        else if (name.indexOf("hp-ux") > -1) {
            result = "hpux";
        }
        else if (name.indexOf("qnx") > -1) {
            result = "qnx";
        }
        else if (name.indexOf("linux") > -1) {
            result = "linux";
        }
        else if (name.indexOf("z/os") > -1 ||
                name.indexOf("os/390") > -1) {

            result = "zos";
        }
        else if (name.indexOf("os/400") > -1) {
            result = "os400";
        }
        else if (name.indexOf("vms") > -1) {
            result = "vms";
        }
        else if (name.indexOf("freebsd") > -1) {
            result = "freebsd";
        }
        else if (name.indexOf("irix") > -1) {
            result = "irix";
        }
        else if (name.indexOf("osf1") > -1 ||
                (name.indexOf("digital") > -1 &&
                name.indexOf("unix") > -1)) {

            result = "osf1";
        }

        return result;
    }

    /**
     * Retrieves a String representation of the architecture.
     * @return  The architecture.
     */
    private String getArch() {
        String result = null;
        String arch = System.getProperty("os.arch").toLowerCase(Locale.US);

        // The 64-bit names are tested first because "x86_64" also contains "x86" and would
        // otherwise map to x86.
        if (arch.indexOf("amd64") > -1 ||
                arch.indexOf("x64") > -1 ||
                arch.indexOf("x86_64") > -1) {

            result = "x64";
        }
        else if (arch.indexOf("x86") > -1 ||
                arch.indexOf("386") > -1 ||
                arch.indexOf("486") > -1 ||
                arch.indexOf("586") > -1 ||
                arch.indexOf("686") > -1 ||
                arch.indexOf("pentium") > -1) {

            result = "x86";
        }
        else if (arch.indexOf("ia64") > -1 ||
                arch.indexOf("itanium") > -1 ||
                arch.indexOf("ia-64") > -1) {

            result = "ia64";
        }
        else if (arch.indexOf("ppc") > -1 ||
                arch.indexOf("powerpc") > -1) {

            result = "ppc";
        }
        else if (arch.indexOf("sparc") > -1) {
            result = "sparc";
        }
        else if (arch.indexOf("parisc") > -1 ||
                arch.indexOf("pa_risc") > -1 ||
                arch.indexOf("pa-risc") > -1) {

            result = "parisc";
        }
        else if (arch.indexOf("alpha") > -1) {
            result = "alpha";
        }
        else if (arch.indexOf("mips") > -1) {
            result = "mips";
        }
        else if (arch.indexOf("arm") > -1) {
            result = "arm";
        }
        else if (arch.indexOf("s390x") > -1) {
            result = "s390x";
        }
        else if (arch.indexOf("s390") > -1) {
            result = "s390";
        }

        return result;
    }
}
