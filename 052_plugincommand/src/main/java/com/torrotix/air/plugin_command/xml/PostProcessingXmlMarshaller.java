/*
 * Stores the trimmed text of a post-processing element as the post-processing script of the
 * Command at the top of the context. Only outer whitespace is trimmed: inner line breaks and
 * indentation stay, unlike the description, which also has duplicate whitespace removed.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.Command;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.w3c.dom.Element;

/**
 * The &lt;post-processing&gt; script of a step type.
 */
public class PostProcessingXmlMarshaller extends XmlMarshallerBase {
    public static final String POST_PROCESSING_ELEMENT = "post-processing";

    public PostProcessingXmlMarshaller() {
        super(POST_PROCESSING_ELEMENT);
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException {
        ((Command) context.peek()).setPostProcessingScript(DOMUtils.getChildText(element).trim());
    }
}
