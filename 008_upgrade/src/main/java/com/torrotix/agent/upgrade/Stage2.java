package com.torrotix.agent.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stage 2 of agent upgrade (or install).
 * <p>
 * This class exists for two purposes:
 * <ol>
 * <li>To configure the ant build environment for both the upgrade & local
 * installation cases.
 * <li>To handle transcoding to EBCDIC on z/OS
 * </ol>
 */
public class Stage2 {

    private static final String OS =
        System.getProperty("os.name").toLowerCase(Locale.US);

    public static final List<String> removedEnvironmentVariables;
    static {
        removedEnvironmentVariables = Collections.unmodifiableList(Arrays.asList(
            "JAVA_HOME",
            "CLASSPATH",
            "ANT_HOME",
            "GROOVY_HOME"));
    }

    private PrintStream out;
    private File javaHome;
    private File antHome;
    private File groovyHome;
    private File buildFile;
    private File workDir;
    private String targets;
    private List<String> buildParams;
    private Properties properties;

    static boolean isWindows() {
        return (OS.indexOf("windows") != -1);
    }

    static boolean isUnix() {
        // Counts as Unix when the path separator is ':' and the OS is not a classic Mac; Mac OS X
        // qualifies.
        return (File.pathSeparator.equals(":") &&
               (OS.indexOf("mac") == -1 || OS.endsWith("x")));
    }

    static boolean isZos() {
        // Exact match, unlike the substring test Stage 1 uses for "z/os".
        return OS.equals("z/os");
    }

    /**
     * A public no-arg constructor is required because the class is
     * instantiated reflectively by Stage 1.
     */
    public Stage2() {
    }

    /**
     * Executes the Ant script to perform the builds.
     * @param   unpackDirectory     Directory containing the unpacked upgrade.
     * @return  0 for success,  non-zero for failure.
     */
    public int execute(File unpackDirectory)
            throws IOException, InterruptedException {

        File pwd = new File(".").getCanonicalFile();

        // Read properties file into build parameters
        properties = new Properties();
        final File propsFile = new File(unpackDirectory,
                                        "agent.upgrade.properties");
        FileInputStream propsIn = new FileInputStream(propsFile);
        try {
            properties.load(propsIn);
        }
        finally {
            propsIn.close();
        }

        String javaHomeProperty = System.getenv("JAVA_HOME");
        // JAVA_HOME from the environment is used only if it names an existing path; otherwise the
        // running JVM's java.home is used.
        if (javaHomeProperty == null || !new File(javaHomeProperty).exists()) {
            // use java.home if JAVA_HOME is not set or does not point to an existing path
            javaHomeProperty = System.getProperty("java.home");
        }
        final String antHomeProperty = properties.getProperty("ant.home");
        final String buildFileProperty = properties.getProperty("build.file.path");

        workDir = unpackDirectory.getCanonicalFile();
        javaHome = new File(javaHomeProperty).getAbsoluteFile();
        // ant.home and build.file.path are resolved relative to the unpacked directory.
        antHome = new File(workDir, antHomeProperty).getCanonicalFile();
        buildFile = new File(workDir, buildFileProperty).getCanonicalFile();
        out = System.out;

        out.println("WORKDIR " + workDir);
        out.println("ANT_HOME_PROPERTY " + antHomeProperty);
        out.println("BUILD_FILE_PATH_PROPERTY " + buildFileProperty);

        targets = properties.getProperty("target");
        buildParams = new ArrayList<String>();
        // Every key starting with "upgrade." becomes an Ant -D parameter with the prefix removed,
        // e.g. upgrade.install.agent.dir=/opt/agent gives -Dinstall.agent.dir=/opt/agent; order
        // follows Properties iteration, not the file.
        for (Object key : properties.keySet()) {
            String name = key.toString();
            if (name.startsWith("upgrade.")) {
                String value = properties.getProperty(name);
                name = name.substring("upgrade.".length());
                buildParams.add("-D" + name + "=" + value);

                // Logging for diagnostic purposes
                System.out.println("-D" + name + "=" + value);
            }
        }

        // Defaults the install directory to the working directory when no
        // upgrade.install.agent.dir was given.
        if (!properties.containsKey("upgrade.install.agent.dir")) {
            buildParams.add("-Dinstall.agent.dir=" + pwd.getPath());
        }

        // Transcoding runs before Ant starts so the scripts it invokes are already EBCDIC.
        if (isZos()) {
            transcodeFiles("IBM-1047");
        }

        return executeAnt();
    }

    /**
     * Executes the Apache Ant build.
     * @return The exit code from the build.
     */
    private int executeAnt() throws IOException, InterruptedException {
        int result = 0;
        ProcessBuilder builder = new ProcessBuilder();
        builder.directory(workDir);
        // Merges stderr into stdout so the single stream pumped below is the only one to drain.
        builder.redirectErrorStream(true);

        List<String> command = builder.command();
        command.add(getAntCommand());
        // Keeps the user's Ant library directory and the CLASSPATH variable out of the build.
        command.add("-nouserlib");
        command.add("-noclasspath");

        command.add("-buildfile");
        command.add(buildFile.getPath());

        if (targets != null) {
            // Targets are split on single whitespace characters; runs of spaces yield empty
            // pieces, which are skipped, e.g. "clean  install" gives clean and install.
            for (String target : targets.split("\\s")) {
                if (target != null && target.length() > 0) {
                    command.add(target);
                }
            }
        }

        command.addAll(buildParams);
        Map<String, String> env = builder.environment();
        // The caller's values of these variables are dropped so they cannot steer the child build;
        // only JAVA_HOME and ANT_HOME are put back, with the resolved paths.
        env.keySet().removeAll(removedEnvironmentVariables);
        env.put("JAVA_HOME", javaHome.getPath());
        env.put("ANT_HOME", antHome.getPath());
        out.println("ant command line: " + builder.command());
        out.println("ant command work dir: " + builder.directory());
        out.println("ant command environment: ");
        for (Map.Entry<String, String> entry : env.entrySet()) {
            out.print("  ");
            out.print(entry.getKey());
            out.print("=");
            out.println(entry.getValue());
        }

        Process ant = builder.start();
        try {
            // Closing stdin gives the build end-of-file on any input read instead of leaving it
            // waiting.
            ant.getOutputStream().close();
            // Output is read to the end before waitFor, so a full pipe buffer cannot stall the
            // child.
            pump(ant.getInputStream());
            ant.waitFor();
        }
        finally {
            ant.destroy();
        }

        result = ant.exitValue();
        out.println("ant command exit code: " + result);
        return result;
    }

    /**
     * Pumps data from process input to output.
     */
    private void pump(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[512];
            int n;

            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }

            out.flush();
        }
        finally {
            in.close();
        }
    }

    /**
     * Retrieves a String pointing to the Ant command we should execute.
     */
    private String getAntCommand() throws IOException, InterruptedException {
        StringBuilder sb = new StringBuilder();
        sb.append(antHome);
        sb.append(File.separator);
        sb.append("bin");
        sb.append(File.separator);
        sb.append("ant");
        if (isWindows()) {
            sb.append(".bat");
        }

        final String result = sb.toString();

        if (isUnix()) {
            // Files extracted through FileOutputStream carry no execute bit, so the script is made
            // executable; chmod's exit code is not checked.
            final String[] chmodCmd = { "chmod", "755", result };
            Runtime rt = Runtime.getRuntime();
            rt.exec(chmodCmd).waitFor();
        }

        return result;
    }

    /**
     * Transcodes important files to EBCDIC so that they may be executed on
     * z/OS.
     * @param   charsetName The name of the character set to encode the file
     *                      as.
     */
    private void transcodeFiles(String charsetName)
            throws IOException, InterruptedException {

        // ant script - shell
        StringBuilder sb = new StringBuilder();
        sb.append(antHome);
        sb.append(File.separator).append("bin").append(File.separator);
        sb.append("ant");
        // The shell launcher has no extension, unlike ant.bat.
        final File antFile = new File(sb.toString());
        transcodeFile(antFile, charsetName);
        final String groovyHomeProperty = properties.getProperty("groovy.home");
        groovyHome = new File(workDir, groovyHomeProperty).getCanonicalFile();

        // groovy script - groovy
        sb = new StringBuilder();
        sb.append(groovyHome);
        sb.append(File.separator).append("bin").append(File.separator);
        sb.append("groovy");
        final File groovyFile = new File(sb.toString());
        transcodeFile(groovyFile, charsetName);

        // groovy script - startGroovy
        sb = new StringBuilder();
        sb.append(groovyHome);
        sb.append(File.separator).append("bin").append(File.separator);
        sb.append("startGroovy");
        final File startGroovyFile = new File(sb.toString());
        transcodeFile(startGroovyFile, charsetName);

        // groovy file - AgentInstaller.groovy
        sb = new StringBuilder();
        sb.append(workDir);
        sb.append(File.separator)
            .append("install").append(File.separator);
        sb.append("AgentInstaller.groovy");
        final File agentInstallFile = new File(sb.toString());
        transcodeFile(agentInstallFile, charsetName);
    }

    /**
     * Translate a file into EBCDIC.
     * @param   file        The file to translate.
     * @param   charsetName The name of the character set to encode the file
     *                      as.
     */
    private void transcodeFile(File file, String charsetName)
            throws IOException, InterruptedException {

        out.println(file.getAbsolutePath());
        File tempFile = File.createTempFile("temp-", ".orig", workDir);
        InputStream in = new FileInputStream(file);
        // The source is decoded as ISO-8859-1 (an ASCII superset) and re-encoded in charsetName.
        InputStreamReader reader = new InputStreamReader(in, "ISO-8859-1");
        PrintWriter writer = new PrintWriter(tempFile, charsetName);

        try {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, count);
            }
            if (writer.checkError()) {
                throw new IOException("Error writing " + tempFile.getAbsolutePath());
            }
        }
        finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        }

        // The original is replaced only after the copy finishes; an exception above leaves it
        // untouched.
        file.delete();
        tempFile.renameTo(file);
    }
}
