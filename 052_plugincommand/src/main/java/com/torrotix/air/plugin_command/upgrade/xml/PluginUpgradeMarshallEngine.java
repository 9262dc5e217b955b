/*
 * Provides one shared marshalling engine for the plugin upgrade XML. The class creates it eagerly
 * on load, and the constructor registers five marshallers that handle the document's elements.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.commons.xml.marshall.MarshallingEngine;

/**
 * This class is the marshalling engine utilized when parsing the
 * plugin upgrade XML file.
 */
public class PluginUpgradeMarshallEngine extends MarshallingEngine {
    /**
     * Built once when the class initialises, and getInstance hands back this same object on every
     * call.
     */
    private static final PluginUpgradeMarshallEngine instance = new PluginUpgradeMarshallEngine();

    public static PluginUpgradeMarshallEngine getInstance() {
        return instance;
    }

    protected PluginUpgradeMarshallEngine() {
        super();

        // Registration happens only in the constructor, so every engine built through it carries
        // these five marshallers.
        registerMarshaller(new PluginUpgradeXmlMarshaller());
        registerMarshaller(new PluginVersionMigrationXmlMarshaller());
        registerMarshaller(new CommandUpgradeXmlMarshaller());
        registerMarshaller(new PropertyUpgradeXmlMarshaller());
        registerMarshaller(new PropertiesXmlMarshaller());
    }
}
