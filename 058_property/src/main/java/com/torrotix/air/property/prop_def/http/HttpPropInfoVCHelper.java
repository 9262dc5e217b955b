/*
 * Converts HttpPropInfo entities to and from DOM elements for XMLVCHelper. toXML writes one
 * httpPropInfo element with a child per setting, and toObject reads those children back into a new
 * instance. Both directions use the same element-name constants, so renaming one changes the XML
 * format for reading and writing alike. toObject assigns fields directly rather than through the
 * setters. As a result no dirty flag is set, the password is not re-encrypted, and the format and
 * authentication enums are parsed lazily by their getters.
 */
package com.torrotix.air.property.prop_def.http;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HttpPropInfoVCHelper
        extends XMLVCHelper<HttpPropInfo> {
    public static final String HTTP_PROP_INFO_ELEMENT = "httpPropInfo";
    public static final String HTTP_PROP_INFO_ELEMENTS = "httpPropInfos";
    public static final String ID_ELEMENT = "id";
    public static final String PROP_DEF_ID_ELEMENT = "prop_def_id";
    public static final String URL_ELEMENT = "url";
    public static final String FORMAT_ELEMENT = "format";
    public static final String USERNAME_ELEMENT = "username";
    public static final String PASSWORD_ELEMENT = "password";
    public static final String BASE_PATH_ELEMENT = "basePath";
    public static final String VALUE_PATH_ELEMENT = "valuePath";
    public static final String LABEL_PATH_ELEMENT = "labelPath";
    public static final String AUTHENTICATION_TYPE_ELEMENT = "authType";
    public static final String RESOLVE_HTTP_VALUES_ELEMENT = "resolveHttpUrl"; 

    public HttpPropInfoVCHelper() {
    }

    @Override
    public HttpPropInfo toObject(Element element) {
        // The no-arg constructor leaves propDef null, and only the fields read below are filled
        // in.
        HttpPropInfo result = new HttpPropInfo();
        // Id, url, format, username, password and the three paths are read without a presence
        // check, unlike resolveHttpUrl and authType below.
        result.id =
            UUID.fromString(
                DOMUtils.getFirstChild(element, ID_ELEMENT).getTextContent());
        result.url = DOMUtils.getFirstChild(element, URL_ELEMENT).getTextContent();
        // No check against HttpDataFormat here; an unknown name fails only when getFormat later
        // calls valueOf.
        result.formatName = DOMUtils.getFirstChild(element, FORMAT_ELEMENT).getTextContent();
        result.username = DOMUtils.getFirstChild(element, USERNAME_ELEMENT).getTextContent();
        // Taken as written by toXML, which emits the stored, already encrypted text from
        // getPassword; going through setPassword would encrypt it a second time.
        result.password = DOMUtils.getFirstChild(element, PASSWORD_ELEMENT).getTextContent();
        result.basePath = DOMUtils.getFirstChild(element, BASE_PATH_ELEMENT).getTextContent();
        result.valuePath = DOMUtils.getFirstChild(element, VALUE_PATH_ELEMENT).getTextContent();
        result.labelPath = DOMUtils.getFirstChild(element, LABEL_PATH_ELEMENT).getTextContent();
        
        // resolveHttpUrl is optional in the input, and when it is absent the field becomes an
        // empty string rather than null.
        if (DOMUtils.getFirstChild(element, RESOLVE_HTTP_VALUES_ELEMENT) != null) {
            result.resolveHttpValuesUrl = DOMUtils.getFirstChild(element, RESOLVE_HTTP_VALUES_ELEMENT).getTextContent();
        }
        else {
            result.resolveHttpValuesUrl = "";
        }
        
        if (DOMUtils.getFirstChild(element, AUTHENTICATION_TYPE_ELEMENT) != null) {
            result.authenticationType = DOMUtils.getFirstChild(element, AUTHENTICATION_TYPE_ELEMENT).getTextContent();
        }
        else { // default to Basic authentication when no type is given
            result.authenticationType = HttpPropInfo.HttpAuthenticationType.BASIC.toString();
        }
        return result;
    }

    public Element toXML(HttpPropInfo hpi, Document doc) {
        Element httpInfoElement = doc.createElement(getObjectElementName());

        Element id = createTextElement(doc, ID_ELEMENT, hpi.getId().toString());
        httpInfoElement.appendChild(id);

        // Requires the info to have a propDef, because its id is dereferenced.
        Element propDefId =
            createTextElement(doc, PROP_DEF_ID_ELEMENT, hpi.getPropDef().getId().toString());
        httpInfoElement.appendChild(propDefId);

        Element url = createTextElement(doc, URL_ELEMENT, hpi.getUrl());
        httpInfoElement.appendChild(url);

        Element username = createTextElement(doc, USERNAME_ELEMENT, hpi.getUsername());
        httpInfoElement.appendChild(username);

        Element password = createTextElement(doc, PASSWORD_ELEMENT, hpi.getPassword());
        httpInfoElement.appendChild(password);

        Element format = createTextElement(doc, FORMAT_ELEMENT, hpi.getFormatName());
        httpInfoElement.appendChild(format);

        Element basePath = createTextElement(doc, BASE_PATH_ELEMENT, hpi.getBasePath());
        httpInfoElement.appendChild(basePath);

        Element valuePath = createTextElement(doc, VALUE_PATH_ELEMENT, hpi.getValuePath());
        httpInfoElement.appendChild(valuePath);
        
        Element labelPath = createTextElement(doc, LABEL_PATH_ELEMENT, hpi.getLabelPath());
        httpInfoElement.appendChild(labelPath);
        
        // Writes the stored name string, which is what toObject reads back into
        // authenticationType.
        Element authType = createTextElement(doc, AUTHENTICATION_TYPE_ELEMENT, hpi.getAuthenticationType());
        httpInfoElement.appendChild(authType);
        
        Element resolveUrl = createTextElement(doc, RESOLVE_HTTP_VALUES_ELEMENT, hpi.getResolveHttpValuesUrl());
        httpInfoElement.appendChild(resolveUrl);
        
        return httpInfoElement;
    }

    public String getObjectCollectionElementName() {
        return HTTP_PROP_INFO_ELEMENTS;
    }

    public String getObjectElementName() {
        return HTTP_PROP_INFO_ELEMENT;
    }

    public Class<HttpPropInfo> getPersistentClass() {
        return HttpPropInfo.class;
    }
}
