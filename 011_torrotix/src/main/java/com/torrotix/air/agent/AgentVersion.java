/*
 * Reads the installed.version property from an installed.version resource on the context class
 * loader and keeps it in one shared instance.
 */
package com.torrotix.air.agent;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Provides a way to access the version of the agent.
 */
public class AgentVersion {
    /**
     * The instance is created when the class loads; getInstance only returns it.
     */
    private static AgentVersion instance = new AgentVersion();
    private static final Logger log = Logger.getLogger(AgentVersion.class);

    /**
     * Return the instance.
     * @return THE system instance
     */
    public synchronized static AgentVersion getInstance() {
        return instance;
    }
    
    private String version = null;
    
    /**
     * Constructor.
     */
    private AgentVersion() {
    }
    
    public String getVersion() {
        // The value is cached only when reading succeeds. A missing resource, an IOException or a
        // missing key leaves version null, so a later call tries again, and in those cases the
        // method returns null.
        if (version == null) {
            Properties versionProps = new Properties();
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The lookup uses the calling thread's context class loader, so the result depends on
            // which thread makes the first successful call.
            InputStream in = cl.getResourceAsStream("installed.version");
            if (in == null) {
                log.error("Could not locate installed.version file in the classpath!!!");
            }
            else {
                try {
                    versionProps.load(in);
                    version = versionProps.getProperty("installed.version");
                }
                catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
                finally{
                    IO.close(in);
                }
            }
        }

        return version;
    }
}
