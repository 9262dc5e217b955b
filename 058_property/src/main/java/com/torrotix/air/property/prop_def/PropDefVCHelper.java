/*
 * Converts PropDef objects to and from XML elements for the XMLVCHelper framework. toObject reads
 * the attributes first. For an HTTP-based type it hands the nested element to HttpPropInfoVCHelper
 * and links the result back to the definition; otherwise it collects allowed values from the first
 * allowedValues child. The four default value and label texts come from optional child elements.
 * toXML writes the same layout back, always adds an allowedValues element, and adds only the
 * default elements whose text is non-empty. Paths are not supported.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_def.http.HttpPropInfoVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropDefVCHelper extends XMLVCHelper<PropDef> {

    public static final String PROP_DEF_ELEMENT = "propDef";
    public static final String PROP_DEFS_ELEMENT = "propDefs";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String PLACEHOLDER_ATTRIBUTE = "placeholder";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String LABEL_ATTRIBUTE = "label";
    public static final String PATTERN_ATTRIBUTE = "pattern";
    public static final String REQUIRED_ATTRIBUTE = "required";
    public static final String HIDDEN_ATTRIBUTE = "hidden";
    public static final String DEFAULT_VALUE_ELEMENT = "defaultValue";
    public static final String LONG_DEFAULT_VALUE_ELEMENT = "longDefaultValue";
    public static final String DEFAULT_LABEL_ELEMENT = "defaultLabel";
    public static final String LONG_DEFAULT_LABEL_ELEMENT = "longDefaultLabel";
    public static final String ALLOWED_VALUES_ELEMENT = "allowedValues";
    public static final String ALLOWED_VALUE_ELEMENT = "allowedValue";

    @Override
    public PropDef toObject(Element element) {
        PropDef result = new PropDef();
        HttpPropInfoVCHelper httpHelper = new HttpPropInfoVCHelper();
        
        result.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        result.name = element.getAttribute(NAME_ATTRIBUTE);
        result.description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        result.placeholder = element.getAttribute(PLACEHOLDER_ATTRIBUTE);
        result.pattern = element.getAttribute(PATTERN_ATTRIBUTE);
        String typeString = element.getAttribute(TYPE_ATTRIBUTE);
        // typeName keeps the raw attribute text while type is parsed from it. valueOf throws
        // IllegalArgumentException for text that names no PropDefType, and a missing attribute,
        // which DOM returns as an empty string, fails the same way.
        result.typeName = typeString;
        result.type = PropDef.PropDefType.valueOf(typeString);
        result.label = element.getAttribute(LABEL_ATTRIBUTE);
        result.required = getBooleanAttribute(element, REQUIRED_ATTRIBUTE);
        result.hidden = getBooleanAttribute(element, HIDDEN_ATTRIBUTE);
        
        // HTTP-based types read their details from the child element named by HttpPropInfoVCHelper
        // and skip allowed values. setPropDef gives the parsed info a back-reference to this
        // definition.
        if (result.type.isHttpBased()) {
            Element httpElement = DOMUtils.getFirstChild(element, httpHelper.getObjectElementName());
            result.httpPropInfo = httpHelper.toObject(httpElement);
            result.httpPropInfo.setPropDef(result);
        }
        else {
            if (result.type.hasAllowedValues()) {
                // Only the first allowedValues child is read. Each allowedValue inside it adds its
                // text as the value and its label attribute, after StringUtil.trimToNull, as the
                // label.
                if (!(DOMUtils.getChildElementList(element, ALLOWED_VALUES_ELEMENT) == null)) {
                    List<Element> allowedValuesElement = DOMUtils.getChildElementList(element, ALLOWED_VALUES_ELEMENT);
                    if (allowedValuesElement.size() > 0) {
                        List<Element> valueElements = DOMUtils.getChildElementList(allowedValuesElement.get(0), ALLOWED_VALUE_ELEMENT);
                        for (Element valueElem : valueElements) {
                            String value = DOMUtils.getChildText(valueElem);
                            String label = StringUtil.trimToNull(valueElem.getAttribute(LABEL_ATTRIBUTE));
                            result.addAllowedValue(value, label);
                        }
                    }
                }
            }
        }
        
        // Each of these four child elements is optional; when one is absent, the field keeps
        // whatever new PropDef() gave it.
        Element valueElement = DOMUtils.getFirstChild(element, DEFAULT_VALUE_ELEMENT);
        if (valueElement != null) {
            result.defaultValue = DOMUtils.getChildText(valueElement);
        }
        Element longValueElement = DOMUtils.getFirstChild(element, LONG_DEFAULT_VALUE_ELEMENT);
        if (longValueElement != null) {
            result.longDefaultValue = DOMUtils.getChildText(longValueElement);
        }
        Element labelElement = DOMUtils.getFirstChild(element, DEFAULT_LABEL_ELEMENT);
        if (labelElement != null) {
            result.defaultLabel = DOMUtils.getChildText(labelElement);
        }
        Element longLabelElement = DOMUtils.getFirstChild(element, LONG_DEFAULT_LABEL_ELEMENT);
        if (longLabelElement != null) {
            result.longDefaultLabel = DOMUtils.getChildText(longLabelElement);
        }
        
        return result;
    }

    @Override
    public Element toXML(PropDef object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        HttpPropInfoVCHelper httpHelper = new HttpPropInfoVCHelper();
        
        // A definition whose id is null throws NullPointerException here.
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        element.setAttribute(PLACEHOLDER_ATTRIBUTE, object.placeholder);
        element.setAttribute(PATTERN_ATTRIBUTE, object.pattern);
        element.setAttribute(TYPE_ATTRIBUTE, object.typeName);
        element.setAttribute(LABEL_ATTRIBUTE, object.label);
        // Booleans are written as "true" or "false" text, which toObject reads back with
        // getBooleanAttribute.
        element.setAttribute(REQUIRED_ATTRIBUTE, Boolean.toString(object.required));
        element.setAttribute(HIDDEN_ATTRIBUTE, Boolean.toString(object.hidden));
        
        // The allowedValues element is created before the branch and appended after it, so
        // HTTP-based definitions still emit an empty one, which toObject ignores for those types.
        Element valuesElement = doc.createElement(ALLOWED_VALUES_ELEMENT);
        if (object.getType().isHttpBased()) {
            Element httpInfoElement = httpHelper.toXML(object.getHttpPropInfo(), doc);
            element.appendChild(httpInfoElement);
        }
        else {
            for (PropDefAllowedValue allowedValue : object.getAllowedValues()) {
                Element valueElement = doc.createElement(ALLOWED_VALUE_ELEMENT);
                // The label goes in an attribute and the value in text content, the same layout
                // toObject reads.
                valueElement.setAttribute(LABEL_ATTRIBUTE, allowedValue.getLabel());
                valueElement.setTextContent(allowedValue.getValue());
                valuesElement.appendChild(valueElement);
            }
        }
        element.appendChild(valuesElement);
        
        // StringUtils.isEmpty is true for null and for an empty string, so such defaults produce
        // no element and, when read back, keep the fresh PropDef's value.
        if (!StringUtils.isEmpty(object.defaultValue)) {
            element.appendChild(createTextElement(doc, DEFAULT_VALUE_ELEMENT, object.defaultValue));
        }
        if (!StringUtils.isEmpty(object.longDefaultValue)) {
            element.appendChild(createTextElement(doc, LONG_DEFAULT_VALUE_ELEMENT, object.longDefaultValue));
        }
        if (!StringUtils.isEmpty(object.defaultLabel)) {
            element.appendChild(createTextElement(doc, DEFAULT_LABEL_ELEMENT, object.defaultLabel));
        }
        if (!StringUtils.isEmpty(object.longDefaultLabel)) {
            element.appendChild(createTextElement(doc, LONG_DEFAULT_LABEL_ELEMENT, object.longDefaultLabel));
        }
        
        return element;
    }

    @Override
    public String getObjectElementName() {
        // toXML names its root element from this value.
        return PROP_DEF_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_DEFS_ELEMENT;
    }

    public String getPath(PropDef propDef) {
        // No path form exists for a PropDef, so every call throws.
        throw new UnsupportedOperationException("Cannot get paths for PropDef.");
    }

    @Override
    public Class<PropDef> getPersistentClass() {
        return PropDef.class;
    }

}
