/*
 * Loads installed.properties from the conf/agent folder under the agent home once per instance,
 * then answers three MVS settings from it with fixed defaults: empty strings for sysout class and
 * temp volser, and SYSALLDA for temp unit.
 */
package com.ibm.urbancode.zos.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class AgentInstalledProperties {

    private static final String CONF = "conf";
    private static final String AGENT = "agent";
    private static final String INSTALLED_PROPERTIES = "installed.properties";

    private static final String MVS_SYSOUT_CLASS = "mvs.sysoutclass";
    private static final String MVS_TEMP_UNIT = "mvs.tempunit";
    private static final String MVS_TEMP_VOLSER = "mvs.tempvolser";

    private static final String EMPTY_STRING = "";
    private static final String DEFAULT_TEMP_UNIT = "SYSALLDA";

    private final Properties installedProperties = new Properties();

    public AgentInstalledProperties() {
        String installedPropertiesPath = SystemEnv.getAgentHome() + File.separator +
                CONF + File.separator + AGENT + File.separator + INSTALLED_PROPERTIES;

        // The file is read as UTF-8; a missing or unreadable file fails construction with a
        // RuntimeException that carries only the original message and not its cause.
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(installedPropertiesPath), StandardCharsets.UTF_8)) {
            installedProperties.load(reader);
        } catch (IOException ioException) {
            throw new RuntimeException(ioException.getMessage());
        }
    }

    public String getSysoutClass() {
        return installedProperties.getProperty(MVS_SYSOUT_CLASS, EMPTY_STRING);
    }

    public String getTempUnit() {
        // A missing key gives SYSALLDA, but a key present with an empty value returns the empty
        // string, since the default applies only to absent keys.
        return installedProperties.getProperty(MVS_TEMP_UNIT, DEFAULT_TEMP_UNIT);
    }

    public String getTempVolser() {
        return installedProperties.getProperty(MVS_TEMP_VOLSER, EMPTY_STRING);
    }
}
