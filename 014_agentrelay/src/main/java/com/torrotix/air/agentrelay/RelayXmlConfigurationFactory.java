package com.torrotix.air.agentrelay;

import com.torrotix.commons.util.logging.BaseDeployXmlConfigurationFactory;

import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.plugins.Plugin;

/**
 * Configuration factory for an XML configuration file for log4j2
 */
@Plugin(name = "RelayXmlConfigurationFactory", category = ConfigurationFactory.CATEGORY)
@Order(1)
public class RelayXmlConfigurationFactory
    extends BaseDeployXmlConfigurationFactory {
}
