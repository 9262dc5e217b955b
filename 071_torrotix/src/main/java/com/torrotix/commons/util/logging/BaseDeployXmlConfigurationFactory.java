package com.torrotix.commons.util.logging;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;

/**
 * Log4j 2 configuration factory for XML files that builds a {@link DeployXmlConfiguration}, which adds the
 * "STDOUT" console appender to the root logger when the file defines it. Subclasses register it as a plugin.
 */
public class BaseDeployXmlConfigurationFactory extends ConfigurationFactory {

    private static final String[] SUFFIXES = {".xml", "*"};

    @Override
    protected String[] getSupportedTypes() {
        return SUFFIXES;
    }

    @Override
    public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source) {
        return new DeployXmlConfiguration(loggerContext, source, "STDOUT", c -> {
        });
    }
}
