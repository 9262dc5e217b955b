/*
 * Sets the description of the Command at the top of the context from the element's text; it must
 * run inside a step type, where that Command was pushed.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.Utils;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.w3c.dom.Element;

/**
 * The &lt;description&gt; of a step type (the header reads its own).
 */
public class DescriptionXmlMarshaller extends XmlMarshallerBase {
    public static final String DESCRIPTION_ELEMENT = "description";

    public DescriptionXmlMarshaller() {
        super(DESCRIPTION_ELEMENT);
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException {
        // Duplicate whitespace is removed first and the ends are trimmed after, so the indentation
        // around the text in the XML does not reach the description.
        String text = Utils.removeDuplicateWhitespace(DOMUtils.getChildText(element)).trim();
        ((Command) context.peek()).setDescription(text);
    }
}
