/*
 * Converts PropValue entities to and from XML elements. toXML writes the id, name, secure flag and
 * description as attributes, and the value, longValue, label and longLabel fields as child text
 * elements; toObject reads the same shape back. Both sides use the package-visible fields
 * directly, so a secure value travels in its stored, encrypted form, and PropValue's setters,
 * validation, encryption and dirty marking never run.
 */
package com.torrotix.air.property.prop_value;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VC for PropValue.
 */
public class PropValueVCHelper 
        extends XMLVCHelper<PropValue> {
    
    public static final String PROP_VALUE_ELEMENT = "propValue";
    public static final String PROP_VALUES_ELEMENT = "propValues";

    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String VALUE_ELEMENT = "value";
    public static final String LONG_VALUE_ELEMENT = "longValue";
    public static final String LABEL_ELEMENT = "label";
    public static final String LONG_LABEL_ELEMENT = "longLabel";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String SECURE_ATTRIBUTE = "secure";

    /**
     * {@inheritDoc}
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toObject(org.w3c.dom.Element)
     */
    @Override
    public PropValue toObject(Element element) {
        // Uses the protected no-arg constructor, reachable from this package. No new id is
        // generated and no value is validated; the id is taken from the element instead.
        PropValue result = new PropValue();

        result.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        result.name = element.getAttribute(NAME_ATTRIBUTE);
        // DOM getAttribute returns an empty string for a missing attribute, so an absent
        // description becomes "" rather than null.
        result.description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        result.secure = getBooleanAttribute(element, SECURE_ATTRIBUTE);

        // Each child element is optional, and a missing one leaves its field null. Only whichever
        // of value or longValue toXML wrote gets filled.
        Element valueElement = DOMUtils.getFirstChild(element, VALUE_ELEMENT);
        if (valueElement != null) {
            result.value = DOMUtils.getChildText(valueElement);
        }
        Element longValueElement = DOMUtils.getFirstChild(element, LONG_VALUE_ELEMENT);
        if (longValueElement != null) {
            result.longValue = DOMUtils.getChildText(longValueElement);
        }
        
        Element labelElement = DOMUtils.getFirstChild(element, LABEL_ELEMENT);
        if (labelElement != null) {
            result.label = DOMUtils.getChildText(labelElement);
        }

        Element longLabelElement = DOMUtils.getFirstChild(element, LONG_LABEL_ELEMENT);
        if (longLabelElement != null) {
            result.longLabel = DOMUtils.getChildText(longLabelElement);
        }

        return result;
    }

    /**
     * Writes the given PropValue as an XML element.
     */
    public Element toXML(PropValue object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        // Writes the raw secure field rather than isSecure(), so security that comes only from the
        // PropDef is not recorded.
        element.setAttribute(SECURE_ATTRIBUTE, Boolean.toString(object.secure));
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        
        // Empty fields are left out, and toObject then leaves them null. An empty value therefore
        // reads back as null, which getValue still turns into "".
        if (!StringUtils.isEmpty(object.value)) {
            element.appendChild(createTextElement(doc, VALUE_ELEMENT, object.value));
        }
        if (!StringUtils.isEmpty(object.longValue)) {
            element.appendChild(createTextElement(doc, LONG_VALUE_ELEMENT, object.longValue));
        }
        
        if (!StringUtils.isEmpty(object.label)) {
            element.appendChild(createTextElement(doc, LABEL_ELEMENT, object.label));
        }
        if (!StringUtils.isEmpty(object.longLabel)) {
            element.appendChild(createTextElement(doc, LONG_LABEL_ELEMENT, object.longLabel));
        }
        
        return element;
    }
    
    /**
     * @return the element name of a single PropValue.
     */
    public String getObjectElementName() {
        // toXML uses this name for the element it creates.
        return PROP_VALUE_ELEMENT;
    }

    /**
     * @return the element name of a PropValue collection.
     */
    public String getObjectCollectionElementName() {
        return PROP_VALUES_ELEMENT;
    }

    /**
     * @return the persistent class associated with this helper.
     */
    public Class<PropValue> getPersistentClass() {
        return PropValue.class;
    }
}
