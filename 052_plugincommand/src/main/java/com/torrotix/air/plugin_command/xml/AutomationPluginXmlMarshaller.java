package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.w3c.dom.Element;

/**
 * The &lt;plugin&gt; root of a plugin.xml: its header and step types are unmarshalled in turn.
 * The header fills the AutomationPlugin on the context (or pushes a new one).
 */
public class AutomationPluginXmlMarshaller extends XmlMarshallerBase {
    public static final String PLUGIN_ELEMENT = "plugin";

    public AutomationPluginXmlMarshaller() {
        super(PLUGIN_ELEMENT);
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException {
        context.getEngine().unmarshallChildElements(element, context);
    }
}
