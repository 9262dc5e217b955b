package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import org.w3c.dom.Element;

/**
 * A wrapper element (e.g. &lt;properties&gt;) whose children are unmarshalled into what is on the
 * context.
 */
public class PassThroughXmlMarshaller extends XmlMarshallerBase {

    public PassThroughXmlMarshaller(String name) {
        super(name);
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException {
        context.getEngine().unmarshallChildElements(element, context);
    }
}
