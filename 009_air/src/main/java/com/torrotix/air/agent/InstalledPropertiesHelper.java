/*
 * Reads and writes the agent's installed.properties under the parent of the current directory,
 * doing all file access through IOHelper. readProperties loads the file into a SortedProperties.
 * storeProperties writes a temp file beside it and then moves it over the original. Both fail with
 * IOException unless the file already exists as a regular file.
 */
package com.torrotix.air.agent;

import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.commons.util.SortedProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.function.Supplier;

public class InstalledPropertiesHelper {
    private final IOHelper ioHelper;

    /**
     * A key that is present, even with an empty value, is left as is; the supplier is called only
     * for a missing key.
     */
    static void ensurePropertySet(Properties props, String key, Supplier<String> defaultSupplier) {
        String value = props.getProperty(key);
        if (value == null) {
            props.setProperty(key, defaultSupplier.get());
        }
    }

    public InstalledPropertiesHelper() {
        this(new IOHelper());
    }

    public InstalledPropertiesHelper(IOHelper ioHelper) {
        this.ioHelper = ioHelper;
    }

    public SortedProperties readProperties() throws IOException {
        SortedProperties props = null;
        File confFile = getAgentConfFile();
        try {
            InputStream in = ioHelper.createInputStream(confFile);
            try {
                props = new SortedProperties();
                props.load(in);
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            // Any read or parse failure is reported as a new IOException naming the file's
            // absolute path.
            throw new IOException("could not read properties file: file=" + confFile.getAbsolutePath());
        }
        return props;
    }

    /**
     * The real file is replaced only after temp-install.properties has been fully written and
     * closed. A failure at any step becomes an IOException that names the target file and keeps
     * the cause.
     */
    public void storeProperties(SortedProperties props) throws IOException {
        File confFile = getAgentConfFile();

        try {
            File tempFile = ioHelper.createFile(confFile.getParentFile(), "temp-install.properties");
            OutputStream out = ioHelper.createOutputStream(tempFile);
            try {
                props.store(out);
            }
            finally {
                out.close();
            }

            ioHelper.move(tempFile, confFile);
        }
        catch (IOException e) {
            throw new IOException("unable to write properties file: file=" + confFile.getAbsolutePath(), e);
        }
    }

    private String getApplicationHome() {
        // With a current directory of /opt/agent/bin, the home is /opt/agent and the file is
        // /opt/agent/conf/agent/installed.properties.
        return ioHelper.getCurrentDir().getParent();
    }

    private String getAgentConfPath() {
        return getApplicationHome() + "/conf/agent/" + "installed.properties";
    }

    private File getAgentConfFile() throws IOException {
        String confPath = getAgentConfPath();
        File confFile = ioHelper.createFile(confPath);
        // Because storeProperties also goes through this check, storing cannot create the file if
        // it does not yet exist.
        if (confFile.isFile()) {
            return confFile;
        }
        throw new IOException("agent installed.properties file could not be found at " + confPath);
    }
}
