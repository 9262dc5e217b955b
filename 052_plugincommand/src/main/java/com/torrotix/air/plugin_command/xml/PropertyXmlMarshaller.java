/*
 * Reads a property element into a PluginCommandProperty with its name, required flag and allowed
 * values, and adds it to the PropertyHolder at the top of the context. Because it depends only on
 * the PropertyHolder interface, it works under any element that implements it.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.w3c.dom.Element;

/**
 * A &lt;property name="..." required="..."&gt; with its allowed &lt;value label="..."&gt; children,
 * added to the PropertyHolder on the context.
 */
public class PropertyXmlMarshaller extends XmlMarshallerBase {
    public static final String PROPERTY_ELEMENT = "property";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String REQUIRED_ATTRIBUTE = "required";
    public static final String VALUE_ELEMENT = "value";
    public static final String LABEL_ATTRIBUTE = "label";

    public PropertyXmlMarshaller() {
        super(PROPERTY_ELEMENT);
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException {
        // Boolean.parseBoolean is true only for "true", ignoring case; text such as "yes" or "1"
        // leaves the property optional.
        boolean required = Boolean.parseBoolean(DOMUtils.getAttribute(element, REQUIRED_ATTRIBUTE));
        PluginCommandProperty property =
                new PluginCommandProperty(DOMUtils.getAttribute(element, NAME_ATTRIBUTE), required, null);
        // Each value child becomes a SelectValue of its label attribute and trimmed text, added in
        // document order.
        for (Element value : DOMUtils.getChildElementArray(element, VALUE_ELEMENT)) {
            property.addAllowedValue(new SelectValue(DOMUtils.getAttribute(value, LABEL_ATTRIBUTE),
                    DOMUtils.getChildText(value).trim()));
        }
        ((PropertyHolder) context.peek()).addPluginProp(property);
    }
}
