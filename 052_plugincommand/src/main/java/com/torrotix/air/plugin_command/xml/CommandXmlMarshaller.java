/*
 * Builds a Command with an empty description for each step-type element and pushes it, so that
 * child marshallers fill it in. Once the children are done, it adds the Command to the
 * AutomationPlugin that was on top of the context.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.w3c.dom.Element;

/**
 * A &lt;step-type&gt;: a Command of the plugin on the context. Its children (description,
 * properties, post-processing, command, env) are unmarshalled with the Command on top.
 */
public class CommandXmlMarshaller extends XmlMarshallerBase {
    public static final String STEP_TYPE_ELEMENT = "step-type";
    public static final String NAME_ATTRIBUTE = "name";

    public CommandXmlMarshaller() {
        super(STEP_TYPE_ELEMENT);
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException {
        // Read before the push, because after the push the top is the new Command.
        AutomationPlugin plugin = (AutomationPlugin) context.peek();
        Command command = new Command(DOMUtils.getAttribute(element, NAME_ATTRIBUTE), "");
        context.push(command);
        try {
            context.getEngine().unmarshallChildElements(element, context);
        }
        finally {
            // Pops in finally even when a child marshaller throws, keeping the stack balanced and
            // the plugin back on top for the next step type.
            context.pop();
        }
        // Reached only when no child marshaller threw, so a step type that fails is never added to
        // the plugin.
        plugin.addCommand(command);
    }
}
