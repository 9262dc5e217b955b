package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.Command;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.w3c.dom.Element;

/**
 * The &lt;env&gt; of a step type: each &lt;prop-ref name="..."/&gt; names (wildcards allowed) the
 * properties the runtime passes to the step as environment variables.
 */
public class EnvironmentXmlMarshaller extends XmlMarshallerBase {
    public static final String ENVIRONMENT_ELEMENT = "env";
    public static final String PROP_REF_ELEMENT = "prop-ref";
    public static final String NAME_ATTRIBUTE = "name";

    public EnvironmentXmlMarshaller() {
        super(ENVIRONMENT_ELEMENT);
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException {
        Command command = (Command) context.peek();
        for (Element propRef : DOMUtils.getChildElementArray(element, PROP_REF_ELEMENT)) {
            command.getPropertyToEnvironmentList().add(DOMUtils.getAttribute(propRef, NAME_ATTRIBUTE));
        }
    }
}
