package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This class is used to marshall the &lt;header&gt;
 * element within a plugin.xml file.
 */
public class HeaderXmlMarshaller extends XmlMarshallerBase {

    /**
     * The XML element that encloses the {@link AutomationPlugin}
     * header information.
     */
    public static final String HEADER_ELEMENT = "header";
    /**
     * The XML element that encloses the identifier information
     * for the {@link AutomationPlugin}.
     */
    public static final String HEADER_IDENTIFIER_ELEMENT = "identifier";
    /**
     * The identifier attribute for the {@link AutomationPlugin} id.
     */
    public static final String IDENTIFIER_ID_ATTRIBUTE = "id";
    /**
     * The identifier attribute for the {@link AutomationPlugin} name.
     */
    public static final String IDENTIFIER_NAME_ATTRIBUTE = "name";
    /**
     * The identifier attribute for the {@link AutomationPlugin} version.
     */
    public static final String IDENTIFIER_VERSION_ATTRIBUTE = "version";
    /**
     * The element that contains the {@link AutomationPlugin} description.
     */
    public static final String HEADER_DESCRIPTION_ELEMENT = "description";
    /**
     * The element that contains the {@link AutomationPlugin} tag.
     */
    public static final String HEADER_TAG_ELEMENT = "tag";

    private static final Logger logger = Logger
            .getLogger(HeaderXmlMarshaller.class);

    public HeaderXmlMarshaller() {
        super(HEADER_ELEMENT);
    }

    /**
     * Reads id, name and version from the identifier child, plus the description and tag text,
     * into the AutomationPlugin on the context or a new one left on it.
     */
    @Override
    public void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException {
        logger.trace("Unmarshalling '" + element.getNodeName() + "'.");

        // Only the first identifier child is read.
        Element identifierElement = DOMUtils.getFirstChild(element,
                HEADER_IDENTIFIER_ELEMENT);
        String id = DOMUtils.getAttribute(identifierElement,
                IDENTIFIER_ID_ATTRIBUTE);
        String name = DOMUtils.getAttribute(identifierElement,
                IDENTIFIER_NAME_ATTRIBUTE);
        // Long.valueOf throws NumberFormatException for non-numeric or out-of-range text. For
        // example, "7" gives 7, and "1.0" fails.
        Long version = Long.valueOf(DOMUtils.getAttribute(
                identifierElement, IDENTIFIER_VERSION_ATTRIBUTE));
        String description = DOMUtils.getFirstChildText(element,
                HEADER_DESCRIPTION_ELEMENT);
        String tag = DOMUtils.getFirstChildText(element, HEADER_TAG_ELEMENT);

        AutomationPlugin plugin = new AutomationPlugin(id, name, version,
                description, tag);

        // A plugin already on the context (AutomationPlugin pushes itself) is filled in; otherwise
        // the new plugin stays on the context stack for whoever consumes the header.
        if (context.peek() instanceof AutomationPlugin) {
            AutomationPlugin target = (AutomationPlugin) context.peek();
            target.setId(id);
            target.setName(name);
            target.setVersion(version);
            target.setDescription(plugin.getDescription());
            target.setTag(tag);
        }
        else {
            context.push(plugin);
        }
    }
}
