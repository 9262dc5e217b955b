package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.w3c.dom.Element;

/**
 * An element the step runtime does not use (server-side UI and extensions); it is skipped.
 */
public class DoNothingXmlMarshaller extends XmlMarshallerBase {

    public DoNothingXmlMarshaller(String name) {
        super(name);
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException {
    }
}
