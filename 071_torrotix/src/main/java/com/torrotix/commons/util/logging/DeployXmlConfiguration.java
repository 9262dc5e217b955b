/*
 * Extends the Log4j 2 XML configuration so that each configure pass ends by attaching a named
 * appender to the root logger when it is not already there, then hands the finished configuration
 * to a caller-supplied hook. Reconfiguration checks the current source in two stages, well-formed
 * XML and then a trial XmlConfiguration built from a buffered copy. It builds a replacement only
 * when both stages pass, and returns null otherwise. The replacement carries the same appender
 * name and hook, so this behaviour survives reloads.
 */
package com.torrotix.commons.util.logging;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Extension of an {@link XmlConfiguration} which adds the named console
 * appender to the root logger if one is specified and if that root logger
 * does not have it already set.
 *
 */
public class DeployXmlConfiguration extends XmlConfiguration {
    /**
     * URI to preferred JSON template location, a classpath resource
     * next to this class.
     */
    public static final String PREFERRED_JSON_TEMPLATE_URI
            = "classpath:"
            + DeployXmlConfiguration.class
            .getPackage()
            .getName()
            .replace('.', '/')
            + "/deploy-json-template.json";

    /**
     * Ignores every warning, error and fatal error report, so probing a candidate config writes
     * nothing through the handler; isValidXML judges the document only by whether parse throws.
     */
    private static final ErrorHandler SILENT_ERROR_HANDLER = new ErrorHandler() {
        @Override
        public void error(SAXParseException arg) throws SAXException {
        }

        @Override
        public void fatalError(SAXParseException arg) throws SAXException {
        }

        @Override
        public void warning(SAXParseException arg) throws SAXException {
        }
    };

    /**
     * Null means no appender is added.
     */
    private final String consoleAppenderName;
    /**
     * Must be non-null; it runs at the end of every doConfigure.
     */
    private final Consumer<DeployXmlConfiguration> customConfigurator;

    DeployXmlConfiguration(
            final LoggerContext loggerContext,
            final ConfigurationSource configSource,
            String consoleAppenderName,
            Consumer<DeployXmlConfiguration> customConfigurator) {
        super(
                loggerContext,
                configSource);
        this.consoleAppenderName = consoleAppenderName;
        this.customConfigurator = customConfigurator;
        // Runs after super, so a null hook fails here with NullPointerException only once the base
        // configuration has been constructed.
        customConfigurator.getClass(); //NPE self-check
    }

    @Override
    protected void doConfigure() {
        // The base pass must come first so that the root logger and the named appender exist for
        // addConsoleAppender; the hook then sees the configuration with the appender already
        // attached.
        super.doConfigure();
        addConsoleAppender();
        customConfigurator.accept(this);
    }

    @Override
    public Configuration reconfigure() {
        ConfigurationSource source = getConfigurationSource();
        try {
            // A null reset means the source cannot be reread, so no new configuration is offered.
            ConfigurationSource resetSource = source.resetInputStream();
            if (resetSource == null) {
                return null;
            }
            if (!isValidConfig(resetSource)) {
                return null;
            }
            // Reset again because isValidConfig consumed and closed the stream of the first reset
            // source.
            resetSource = source.resetInputStream();
            if (resetSource == null) {
                return null;
            }
            DeployXmlConfiguration config = new DeployXmlConfiguration(
                    getLoggerContext(),
                    resetSource,
                    consoleAppenderName,
                    customConfigurator);
            return config;
        } catch (IOException ex) {
            // An IOException from resetting the source is logged, and the method falls through to
            // null.
            LOGGER.error("Cannot locate file {}", source, ex);
        }
        return null;
    }

    /**
     * Add a console appender, if one is configured, unless one is already
     * present on the {@linkplain #getRootLogger() root logger}.
     */
    void addConsoleAppender() {
        if (consoleAppenderName != null) {
            LoggerConfig root = getRootLogger();
            if (root != null) {
                // Skips when the root already references the name, so reloads and repeated
                // configure calls never attach it twice.
                if (!root.getAppenders().containsKey(consoleAppenderName)) {
                    Appender appender = getAppender(consoleAppenderName);
                    // A name with no matching appender in this configuration is ignored silently.
                    if (appender != null) {
                        // Added with no level and no filter.
                        root.addAppender(appender, null, null);
                    }
                }
            }
        }
    }

    private boolean isValidConfig(ConfigurationSource source) {
        try {
            ConfigurationSource copy;
            try (InputStream is = source.getInputStream()) {
                // Buffers the whole file because the content is read twice, once for the XML parse
                // and once for the trial configuration.
                byte[] buff = IO.read(is);
                copy = new ConfigurationSource(new ByteArrayInputStream(buff));
            }
            if (!isValidXML(copy.resetInputStream())) {
                return false;
            }
            // The trial configuration is built only to test the content; a null from its
            // reconfigure counts as invalid.
            XmlConfiguration probe = new XmlConfiguration(getLoggerContext(), copy);
            boolean result = probe.reconfigure() != null;
            if (!result && LOGGER.isDebugEnabled()) {
                LOGGER.debug("Config file is invalid: location={}", source.getLocation());
            }
            return result;
        } catch (IOException ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Error reading config file: location={}", source.getLocation(), ex);
            }
            return false;
        }
    }

    private boolean isValidXML(ConfigurationSource source) {
        InputSource in = new InputSource(source.getInputStream());
        // Gives the parser the config's location as the base for relative references and error
        // positions.
        in.setSystemId(source.getLocation());
        XMLParserFactoryHardener util = new XMLParserFactoryHardener();
        DocumentBuilderFactory factory = util.newDocumentBuilderFactory();
        factory.setNamespaceAware(true);
        try {
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            docBuilder.setErrorHandler(DeployXmlConfiguration.SILENT_ERROR_HANDLER);
            docBuilder.parse(in);
            return true;
        } catch (Exception ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot parse config file: location={}", source.getLocation(), ex);
            }
            return false;
        }
    }
}
