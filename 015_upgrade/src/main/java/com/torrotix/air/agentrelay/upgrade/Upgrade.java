/*
 * Unpacks the installer directory named by the jar manifest's Installer-Directory attribute from
 * the running jar into the working directory, runs that directory's install script, then deletes
 * the unpacked directory. A properties-file argument selects the silent script with that file.
 * With no argument, finding conf/agentrelay.properties and conf/installed.version under the
 * working directory triggers an upgrade: a generated install.properties that holds only
 * agentrelay.home is passed to the silent script. Otherwise the interactive script runs.
 * Extraction must finish before installing, because every script path is built from the unpacked
 * directory, which is resolved once when the class loads.
 */
package com.torrotix.air.agentrelay.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Upgrade {
    /**
     * @return The location of the new version jar file
     */
    private static File getJarFile() throws UnsupportedEncodingException {
        // The location's file part is still URL-encoded, and URLDecoder turns '+' into a space, so
        // literal plus signs are escaped first: "/opt/a+b/x%20y.jar" decodes to "/opt/a+b/x
        // y.jar".
        String s = Upgrade.class.getProtectionDomain().getCodeSource().getLocation().getFile();
        return new File(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // any argument other than this jar is taken as the properties file
        if (args.length > 3) {
            System.out.println("Usage: java -jar "+getJarFile().getName()+" [propertiesFile]");
            System.exit(1);
        }
        File thisJar = getJarFile();
        File propsFile = null;
        // Each argument is compared with this jar's absolute path. Any other argument becomes the
        // properties file, and the last one wins.
        for (String arg : args) {
            if (arg.equals("-fips")) {
                System.err.println("FIPS is not available because it required the" 
                    + " legacy IBM Java 8 which is no longer supported.");
                System.exit(1);
            }
            else if(!thisJar.equals(new File(arg).getAbsoluteFile())){
                propsFile = new File(arg);
            }
        }

        Upgrade upgrade = new Upgrade();
        if(propsFile != null) {
            if(!propsFile.isFile()){
                System.err.println("Invalid properties files: " + propsFile.getAbsolutePath());
                System.out.println("Usage: java -jar "+getJarFile().getName()+" [propertiesFile]");
                System.exit(1);
            }
            // Setting silent suppresses printing of the install log. extract() has to run first so
            // the script and the unpacked directory exist.
            upgrade.silent = true;
            upgrade.extract();
            upgrade.install(propsFile);
        } else {
            upgrade.execute();
        }
    }

    public static final String RELAY_DIRECTORY = ".";
    public static final String INSTALLED_PROPERTIES_LOCATION = "conf/agentrelay.properties";
    public static final String INSTALLED_VERSION_LOCATION = "conf/installed.version";
    private boolean silent = false;

    /**
     * Lowercasing with Locale.US keeps the "windows" match independent of the default locale's
     * case rules.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase(Locale.US);
    static boolean isWindows() {
        return (OS.indexOf("windows") != -1);
    }
    private static final String UNZIP_DIR;
    static {
        // The manifest is read during class initialization, and an IOException is rethrown
        // unchecked, so the class fails to load.
        try (JarFile jf = new JarFile(Upgrade.getJarFile())) {
            UNZIP_DIR = jf.getManifest().getMainAttributes().getValue("Installer-Directory");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /*
     * Extract this jar
     * Run the installer, with a generated install.properties when upgrading
     */
    public void execute() throws IOException, InterruptedException {
        extract();

        // The relative "." resolves against the process working directory, not the jar location.
        File agentRelayMainDir = new File(RELAY_DIRECTORY);
        File installedProps = new File(agentRelayMainDir, INSTALLED_PROPERTIES_LOCATION);
        File installedVer = new File(agentRelayMainDir, INSTALLED_VERSION_LOCATION);

        // check for installed agentrelay
        if(installedProps.isFile() && installedVer.isFile()){
            // upgrade
            upgrade();
        }
        else {
            // not installed, so install as normal
            install(null);
        }
    }

    private void upgrade() throws IOException, InterruptedException {
        // A non-null file makes runInstaller pick the silent script, but silent stays false, so
        // the install log is still printed.
        install(createInstalledPropertiesFile());

    }

    private File createInstalledPropertiesFile() throws IOException {
        // create a convenient installation directory properties file
        File f = new File(UNZIP_DIR+"/install.properties");
        try (FileOutputStream fos = new FileOutputStream(f)){
            // only set the installation directory
            Properties props = new Properties();
            // The canonical path gives the installer an absolute, resolved directory instead of
            // ".".
            props.setProperty("agentrelay.home", new File(RELAY_DIRECTORY).getCanonicalPath());
            props.store(fos, "auto generated for upgrade");
        }
        // print the generated properties
        cat(f);
        return f;
    }

    private void install(File propsFile) throws IOException, InterruptedException {
        // If runInstaller throws, cleanup() is skipped and the unpacked directory stays on disk.
        runInstaller(propsFile);
        cleanup();
    }

    private void cleanup() {
        // rm -r install dir
        File dir = new File(UNZIP_DIR);
        rm(dir);
    }

    /**
     * The recursion is depth-first because File.delete fails on a non-empty directory. A null from
     * listFiles is skipped, and failed deletions are only printed, so cleanup carries on.
     */
    private void rm(File file) {
        if(file.isDirectory()){
            File[] files = file.listFiles();
            if(files != null) {
                Arrays.stream(files).forEach(f -> rm(f));
            }
        }
        if(!file.delete()){
            System.out.println("Failed to delete "+file.getAbsolutePath());
        }
    }

    private void runInstaller(File propsFile) throws IOException, InterruptedException {
        // install script, and add -silent if propsfile not null
        String installScript = UNZIP_DIR+"/install";
        if(propsFile != null) {
            installScript += "-silent";
        }
        if(isWindows()){
            installScript += ".cmd";
        }
        else {
            installScript += ".sh";
        }
        List<String> command = new ArrayList<>();
        command.add(installScript);
        if(propsFile != null) {
            command.add(propsFile.getAbsolutePath());
        }
        ProcessBuilder builder = new ProcessBuilder();
        builder.redirectErrorStream(true); // copy the err stream into the out stream
        builder.command(command);
        // Only inherit input if this is running in interactive mode
        if(propsFile != null) {
            builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        } else {
            builder.redirectInput(ProcessBuilder.Redirect.INHERIT);
            builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        }

        Process proc = builder.start();
        try {
            // close the stdin for the process
            if(propsFile != null) {
                proc.getOutputStream().close();
            }

            proc.waitFor();
        }
        finally {
            // destroy() runs even if waitFor is interrupted, so the child process is not left
            // running.
            proc.destroy();
        }
        if(!silent) {
            // The log is read after the script exits. cat throws if the script wrote no log.
            cat(new File(UNZIP_DIR+"/agentrelay-install.log"));
        }
        // exitValue is only reached after waitFor has returned. Any non-zero code becomes an
        // IOException.
        if(proc.exitValue() != 0) {
            throw new IOException("Error running installer");
        }
    }

    private void extract() throws IOException {
        try(ZipFile zip = new ZipFile(getJarFile())){
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while(entries.hasMoreElements()) {
                extractEntry(entries.nextElement(), zip);
            }
        }
    }

    private void extractEntry(ZipEntry e, ZipFile z) throws IOException {
        String path = e.getName();
        // Only file entries under "<dir>/" are written. Their directories come from mkdirs on each
        // file's parent, relative to the working directory.
        if(!e.isDirectory()
            // Filter out all but the installer directory
            && path.startsWith(UNZIP_DIR+"/")) {
            File f = new File(path);
            File parentFile = f.getParentFile();
            if(!parentFile.exists()){
                if(!parentFile.mkdirs()){
                    throw new IOException("Failed to create parent directory for: "+f.getAbsolutePath());
                }
            }
            extractFile(f, e, z);
        }
    }
    private void extractFile(File f, ZipEntry e, ZipFile z) throws IOException {
        try(FileOutputStream fos = new FileOutputStream(f);
            InputStream is = z.getInputStream(e);) {
            copy(is, fos);
        }
        // The entry's Unix permissions are not applied by this copy, so shell scripts are marked
        // executable here.
        if(f.getName().endsWith(".sh")){
            f.setExecutable(true);
        }
    }
    private void cat(File f) throws IOException {
        try(InputStream is = new FileInputStream(f);
            InputStreamReader fReader = new InputStreamReader(is, Charset.defaultCharset());
            BufferedReader reader = new BufferedReader(fReader)) {
            
            // Each line is echoed to stdout, decoded with the platform default charset.
            reader.lines().forEach(line -> System.out.println(line));
        }
    }
    /**
     * Reads 512-byte chunks until read returns -1, writing only the bytes actually read. The
     * caller closes both streams.
     */
    private void copy(InputStream is, OutputStream os) throws IOException {
        byte[] b = new byte[512];
        int read;
        while((read = is.read(b)) != -1) {
            os.write(b, 0, read);
        }
        os.flush();
    }
}
