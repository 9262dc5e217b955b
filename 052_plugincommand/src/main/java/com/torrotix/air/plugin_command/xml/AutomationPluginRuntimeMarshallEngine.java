/*
 * Provides one shared marshalling engine for plugin.xml runtime documents. The class creates it
 * eagerly and registers marshallers in its constructor: one per known element, a
 * PassThroughXmlMarshaller for "properties", and DoNothingXmlMarshaller instances for the four
 * extension and UI element names.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.marshall.MarshallingEngine;

public class AutomationPluginRuntimeMarshallEngine extends MarshallingEngine {
    /**
     * Created once during class initialisation, and getInstance always returns this object.
     */
    private static final AutomationPluginRuntimeMarshallEngine instance = new AutomationPluginRuntimeMarshallEngine();
    
    public static AutomationPluginRuntimeMarshallEngine getInstance() {
        return instance;
    }
    
    protected AutomationPluginRuntimeMarshallEngine() {
        super();
        
        registerMarshaller(new AutomationPluginXmlMarshaller());
        registerMarshaller(new CommandLineXmlMarshaller());
        registerMarshaller(new CommandXmlMarshaller());
        registerMarshaller(new DescriptionXmlMarshaller());
        registerMarshaller(new EnvironmentXmlMarshaller());
        registerMarshaller(new HeaderXmlMarshaller());
        registerMarshaller(new PostProcessingXmlMarshaller());
        registerMarshaller(new PropertyXmlMarshaller());
        // The element name is passed explicitly here, unlike the marshallers registered above,
        // which take no constructor argument.
        registerMarshaller(new PassThroughXmlMarshaller("properties"));
        // Each of these four registrations binds a DoNothingXmlMarshaller to one element name.
        registerMarshaller(new DoNothingXmlMarshaller("plugin-ext"));
        registerMarshaller(new DoNothingXmlMarshaller("property-ext"));
        registerMarshaller(new DoNothingXmlMarshaller("property-ui"));
        registerMarshaller(new DoNothingXmlMarshaller("step-ext"));
    }
}
