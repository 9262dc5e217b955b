package com.torrotix.commons.xml.marshall;

import org.w3c.dom.Element;

/**
 * Reads one XML element into the objects of a {@link MarshallingContext}.
 * A {@link MarshallingEngine} picks the marshaller whose name is the element's tag name.
 */
public abstract class XmlMarshallerBase {

    private final String name;

    protected XmlMarshallerBase(String name) {
        this.name = name;
    }

    /**
     * @return the tag name of the elements this marshaller reads
     */
    public String getName() {
        return name;
    }

    public abstract void unmarshall(Element element, MarshallingContext context)
    throws MarshallingRuntimeException;
}
