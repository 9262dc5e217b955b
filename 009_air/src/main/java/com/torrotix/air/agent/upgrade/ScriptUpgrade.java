/*
 * Refreshes the agent's launch scripts from the update directory of a separate binaries install.
 * upgrade runs a fixed sequence: make sure bin/set_env exists, back up bin, copy the update tree
 * into a temp directory, and replace @...@ tokens in the temp copies. It then moves the copies
 * into bin, makes them executable and handles zossamples if present. The temp copy is deleted at
 * the end, and a failure at any step is logged and reported as false, but earlier steps are not
 * undone.
 */
package com.torrotix.air.agent.upgrade;

import com.torrotix.commons.detection.GetArch;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class ScriptUpgrade implements AgentUpgrade {
    private static final Logger log = Logger.getLogger(ScriptUpgrade.class);
    
    private static final String AGENT_SCRIPT_UPDATE_DIR = "update";
    private static final String AGENT_ZOS_SAMPLES_DIR = "zossamples";
    private static final String AGENT_BIN_DIR = "bin";
    private static final String AGENT_TEMP_DIR = "var/temp";
    private static final String AGENT_BACKUP_DIR = "backup";

    private final EnvAccess envAccess;
    private final File agentBinHome;
    private final File agentHome;
    private final File scriptUpdateDir;         ///home/@USER@/torrotix/agent/update
    private final File backupDir;               ///home/@USER@/torrotix/agent/backup
    private final File binDir;                  ///home/@USER@/torrotix/agent/bin
    private final File samplesDir;              ///home/@USER@/torrotix/agent/zossamples
    private final File tempDir;                 ///home/@USER@/torrotix/agent/var/temp/update
    private final File tempBinDir;              ///home/@USER@/torrotix/agent/var/temp/update/bin
    private final File tempSamplesDir;          ///home/@USER@/torrotix/agent/var/temp/update/zossamples
    /**
     * Output charset for rewritten files, set by upgrade from system.default.encoding before
     * tokenReplace uses it.
     */
    private String encoding;

    /**
     * Script writer output.
     *
     * @param script
     *      Script file to be written to.
     * @param encoding
     *      Encoding.
     * @return
     *      BufferedWriter for script.
     * @throws FileNotFoundException
     */
    public static BufferedWriter scriptWriter(File script, String encoding) throws FileNotFoundException {
        // false truncates an existing script instead of appending to it.
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(script, false), getCharset(encoding)));
    }

    /**
     * Script reader input.
     *
     * @param script
     *      Script file to be read from.
     * @param encoding
     *      Encoding.
     * @return
     *      BufferedReader for script.
     * @throws FileNotFoundException
     */
    protected static BufferedReader scriptReader(File script, String encoding) throws FileNotFoundException {
        return scriptReader(script, getCharset(encoding));
    }

    /**
     * Script reader input.
     *
     * @param script
     *      Script file to be read from.
     * @param encoding
     *      Encoding.
     * @return
     *      BufferedReader for script.
     * @throws FileNotFoundException
     */
    public static BufferedReader scriptReader(File script, Charset encoding) throws FileNotFoundException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(script), encoding));
    }

    /**
     * Unknown or malformed charset names fall back to the JVM default charset instead of failing.
     */
    private static Charset getCharset(String encoding) {
        try {
            return Charset.forName(encoding);
        }
        catch(IllegalArgumentException e) {
            return Charset.defaultCharset();
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * Returns the plain files directly in scriptDir plus those in its service subdirectory on
     * Windows, or init elsewhere. ArrayUtils.addAll accepts a null array, so a missing
     * subdirectory adds nothing.
     */
    private static File[] getScriptFiles(File scriptDir) {
        File serviceDir;
        if (isWindows()) {
            serviceDir = new File(scriptDir, "service");
        }
        else {
            serviceDir = new File(scriptDir, "init");
        }

        return ArrayUtils.addAll(scriptDir.listFiles(new FileOnlyFileFilter()),
                serviceDir.listFiles(new FileOnlyFileFilter()));
    }

    private static class FileOnlyFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Keeps only non-directories, so nested folders are never treated as scripts.
            return !file.isDirectory();
        }

    }
    
    /**
     * Wraps environment lookups; the package-private constructor accepts another instance, so
     * JAVA_HOME can come from somewhere other than the real environment.
     */
    static class EnvAccess {
        String get(String name) {
            return System.getenv(name);
        }
    }

    public ScriptUpgrade(File agentBinHome, File agentHome) {
        this(new EnvAccess(), agentBinHome, agentHome);
    }
    
    ScriptUpgrade(EnvAccess envAccess, File agentBinHome, File agentHome) {
        this.envAccess = envAccess;
        this.agentBinHome = agentBinHome;
        this.agentHome = agentHome;

        // backup/binaries install doesn't have a backup or update directory.
        this.scriptUpdateDir = new File(agentBinHome, AGENT_SCRIPT_UPDATE_DIR);
        this.backupDir = new File(agentHome, AGENT_BACKUP_DIR);
        this.binDir = new File(agentHome, AGENT_BIN_DIR);
        this.samplesDir = new File(agentHome, AGENT_ZOS_SAMPLES_DIR);
        this.tempDir = new File(new File(agentHome, AGENT_TEMP_DIR), AGENT_SCRIPT_UPDATE_DIR);
        this.tempBinDir = new File(tempDir, AGENT_BIN_DIR);
        this.tempSamplesDir = new File(tempDir, AGENT_ZOS_SAMPLES_DIR);
    }


    @Override
    public boolean upgrade(String curVersion, Properties props) throws Exception {
        // Equal homes mean scripts and binaries share one directory, so there is nothing separate
        // to refresh.
        if (agentBinHome.equals(agentHome)) {
            // binaries install do not update scripts
            return false;
        }
        if (!scriptUpdateDir.exists()) {
            // this is a binaries install
            return false;
        }
        log.info("Updating scripts from binary install");
        try {
            // Defaults to UTF-8 when the property is absent; every rewritten file is written in
            // this charset.
            encoding = props.getProperty("system.default.encoding", "UTF-8");
            ensureSetEnvFileExists();
            backupBinFolder();
            copyTempScriptFiles();
            replaceTokensInTempScriptFiles();
            updateScriptFiles();
            updateZosSampleFiles();
            return true;
        } 
        catch (Exception e) {
            log.error("Unable to update config script files.", e);
        }
        finally {
            // Runs on both success and failure; an IOException here is swallowed so it cannot
            // replace the result.
            cleanupTempFiles();
        }
        return false;
    }

    private void ensureSetEnvFileExists() throws IOException {
        // An older setenv.sh is renamed to set_env only when set_env is missing. If neither
        // exists, an empty set_env is created, and an existing set_env is left alone.
        File oldSetEnvFile = new File(agentHome, AGENT_BIN_DIR + "/setenv.sh");
        File setEnvFile = new File(agentHome, AGENT_BIN_DIR + "/set_env");
        // Try to move the old setenv script, if it exists
        if (!setEnvFile.exists()) {
            if (oldSetEnvFile.exists()) {
                IO.move(oldSetEnvFile, setEnvFile);
            } 
            else if (!setEnvFile.exists()) {
                // If still not exist create a blank one
                setEnvFile.createNewFile();
            }
        }
    }


    private void cleanupTempFiles() {
        try {
            IO.delete(tempDir);
        }
        catch(IOException e) {
            // do nothing
        }
    }

    private void copyTempScriptFiles() throws Exception {
        // Clearing first keeps files left over from an earlier run out of the new copy.
        IO.delete(tempDir);
        IO.copy(scriptUpdateDir, tempDir);
    }

    private void replaceTokensInTempScriptFiles() throws Exception {
        /*
         * Update any files with tokens.
         */
        File[] tempScripts = getScriptFiles(tempBinDir);
        for (File tempScript : tempScripts) {
            // buztool.sh is read as EBCDIC and every other script as UTF-8; all are written back
            // in encoding.
            if (tempScript.toString().endsWith("buztool.sh")) {
                tokenReplaceEbcdic(tempScript);
            }
            else {
                tokenReplace(tempScript);
            }
        }
    }

    private void backupBinFolder() throws IOException  {
        // Make backup folder for current bin directory.
        IO.delete(backupDir);
        IO.mkdirs(backupDir);

        for (File binFile : IO.listFiles(binDir)) {
            // The lock file is skipped, matched case-insensitively.
            if (!binFile.getName().equalsIgnoreCase("agent.lck")) {
                File backupFile = new File(backupDir, binFile.getName());
                IO.copy(binFile, backupFile);
            }
        }
    }

    private void updateScriptFiles() throws Exception {
                
        File destScript;
        // Scripts are listed again from the temp tree after token replacement, so the moved files
        // carry the replaced values.
        File[] tempScripts = getScriptFiles(tempBinDir);

        for (File tempScript : tempScripts) {
            destScript = getDestScript(tempScript, tempBinDir, binDir);

            IO.move(tempScript, destScript);

            // ownerOnly false makes each script executable for all users, not just the owner.
            destScript.setExecutable(true, false);
        }
    }

    private void updateZosSampleFiles() throws Exception {
        if (tempSamplesDir.exists()) {
            // zOS
            File[] zosSamples = tempSamplesDir.listFiles(new FileOnlyFileFilter());
            for (File zosSample : zosSamples) {
                // Samples are read as EBCDIC and written in encoding.
                tokenReplace(zosSample, IO.ebcdic());
            }
            
            IO.mkdirs(samplesDir);
                
            for (File zosSample : zosSamples) {
                File zosSampleDest = new File(samplesDir, zosSample.getName());
                IO.move(zosSample, zosSampleDest);
            }
        }
    }

    /**
     * Keeps each script's place relative to srcDir. For .../var/temp/update/bin/init/agent,
     * removing the canonical tempBinDir path from the parent leaves "/init", giving
     * binDir/init/agent. Files directly in srcDir map straight into destDir.
     */
    private File getDestScript(File srcScript, File srcDir, File destDir) throws IOException {
        File destScript;

        String fileName = srcScript.getName();
        File parent = srcScript.getParentFile();
        
        if (parent.equals(srcDir)) {
            destScript = new File(destDir, fileName);
        }
        else { // subdir like init
            String path = parent.getCanonicalPath().replace(srcDir.getCanonicalPath(), "");
            destScript = new File(new File(destDir, path), fileName);
        }
        
        return destScript;
    }

    private void tokenReplace(File script) throws IOException {
        tokenReplace(script, IO.utf8());    
    }

    private void tokenReplaceEbcdic(File script) throws IOException {
        tokenReplace(script, IO.ebcdic());  
    }

    /**
     * Reads the whole file before opening the writer, because the writer truncates that same file.
     */
    private void tokenReplace(File script, Charset srcEncoding) throws IOException {
        // If JAVA_HOME is unset, the home of the running JVM is used instead.
        String javaHome = envAccess.get("JAVA_HOME");
        if (javaHome == null) {
            javaHome = System.getProperty("java.home");
        }
        String arch = GetArch.getArch();
        String javaDebugOpts;
        
        if (isWindows()) {
            // On Windows the debugger address has no host part, while other systems bind it to
            // localhost; both use port 10001.
            javaDebugOpts = "-Xdebug -Xrunjdwp:transport=dt_socket,address=10001,server=y,suspend=n -Dcom.sun.management.jmxremote";
        }
        else {
            javaDebugOpts = "-Xdebug -Xrunjdwp:transport=dt_socket,address=localhost:10001,server=y,suspend=n -Dcom.sun.management.jmxremote";
        }               
                 
        StringBuffer scriptContent = new StringBuffer();
        BufferedReader scriptReader = scriptReader(script, srcEncoding);
        try {
            String scriptLine;
            
            while ((scriptLine=scriptReader.readLine()) != null) {
                // Each line gets five literal replacements, so a script without tokens is still
                // rewritten, converted from srcEncoding to encoding. Lines are rejoined with the
                // platform line separator, so the original line endings are replaced and the last
                // line always ends with one.
                scriptContent.append(scriptLine
                    .replace("@AGENT_BIN_HOME@", agentBinHome.getAbsolutePath())
                    .replace("@AGENT_HOME@", agentHome.getAbsolutePath())
                    .replace("@JAVA_HOME@", javaHome)
                    .replace("@ARCH@", arch)
                    .replace("@JAVA_DEBUG_OPTS@", javaDebugOpts)
                ).append(System.getProperty("line.separator"));
            }
        }
        finally {
            scriptReader.close();
        }        

        BufferedWriter scriptWriter = scriptWriter(script, encoding);
        try {
            scriptWriter.write(scriptContent.toString());
        }
        finally {
            scriptWriter.close();
        }
    }

}
