/*
 * Supplies the agent's version strings, read from properties-format data under the key
 * installed.version, and can write the configured version back. One shared instance caches two
 * values. The configured version comes from an installed.version classpath resource. The binary
 * version comes from conf/binary.version under AGENT_BIN_HOME or AGENT_HOME and falls back to the
 * configured version. Both are loaded lazily on first call and stay cached only once non-null.
 */
package com.torrotix.air.agent;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AgentVersion {

    /*------------------------------------------
     * STATICS
     *------------------------------------------*/
    private static AgentVersion instance = new AgentVersion();
    private static final Logger log = Logger.getLogger(AgentVersion.class);

    public static synchronized AgentVersion getInstance() {
        return instance;
    }

    /*------------------------------------------
     * MEMBERS
     *------------------------------------------*/
    private String version;
    private String binaryVersion;

    private AgentVersion() {
    }

    public String getVersion() {
        // If the resource is missing or lacks the key, the error is logged and version stays null,
        // so the next call tries again.
        if (this.version == null) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Looked up through the calling thread's context class loader, so the result depends
            // on which loader that thread has set.
            InputStream in = cl.getResourceAsStream("installed.version");
            if (in == null) {
                log.error("Could not locate installed.version file in the classpath!!!");
            }
            else {
                try {
                    this.version = extractVersionFromStream(in);
                }
                catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
                finally {
                    IO.close(in);
                }
            }
        }
        return this.version;
    }

    /**
     * Replaces the cached value; writeVersionToFile persists whatever is set here.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getBinaryVersion() throws IOException {

        if (binaryVersion == null) {
            try {
                // AGENT_BIN_HOME wins over AGENT_HOME; e.g. AGENT_HOME=/opt/agent alone gives
                // /opt/agent/conf/binary.version. If neither variable is set, File receives null
                // and throws NullPointerException, which the IOException handler does not catch.
                String agentBinHome = System.getenv("AGENT_BIN_HOME");
                if (agentBinHome == null) {
                    agentBinHome = System.getenv("AGENT_HOME");
                }
                File binHome  = new File(agentBinHome);
                File binConf = new File(binHome, "conf");
                File verFile = new File(binConf, "binary.version");

                InputStream binVerInputStream = new FileInputStream(verFile);
                try {
                    binaryVersion = extractVersionFromStream(binVerInputStream);
                } finally {
                    IO.close(binVerInputStream);
                }
            } catch (IOException e) {
                log.info("Error retrieving binary version. Using config version");
                if (log.isDebugEnabled()) {
                    log.debug("Error retrieving binary version. Using config version", e);
                }
                else {
                    log.info("Error retrieving binary version. Using config version");
                }
                // A missing or malformed binary.version falls back to the configured version,
                // which can itself be null and then triggers another attempt on the next call.
                binaryVersion = getVersion();
            }
        }

        return binaryVersion;
    }

    /**
     * Uses the field directly, without calling getVersion, so version must already be loaded or
     * set. Properties rejects a null value with NullPointerException.
     */
    public void writeVersionToFile() throws IOException {
        writeVersionToFile(this.version);
    }

    /*------------------------------------------
     * PRIVATE HELPER METHODS
     *------------------------------------------*/
    private String extractVersionFromStream(InputStream is) throws IOException {
        Properties props = new Properties();
        props.load(is);

        // A stream without the key is reported as IOException, so callers treat it the same as a
        // read failure.
        String val = props.getProperty("installed.version");
        if (val == null) {
            throw new IOException("installed.version not found!");
        }
        return val;
    }

    private void writeVersionToFile(String version) throws IOException {
        Properties props = new Properties();
        props.setProperty("installed.version", version);

        // Overwrites any existing file at the relative location, resolved against the working
        // directory.
        OutputStream os = new FileOutputStream(new File(AgentConstants.AGENT_INSTALLED_VERSION_LOCATION));
        try {
            props.store(os, "");
        }
        finally {
            IO.close(os);
        }
    }
}
