package com.torrotix.air.property.prop_def.parser;

import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads allowed values from XML. The base path (dot separated element names below the root
 * element, e.g. "items.item") selects the entry elements; in each entry the value path and label
 * path name child elements, the last step also an attribute. An empty path means the entry itself;
 * without a label path the label is the value.
 */
public class XmlParser {

    public static List<PropDefAllowedValue> parseXml(String data, HttpPropInfo info)
    throws Exception {
        List<PropDefAllowedValue> result = new ArrayList<PropDefAllowedValue>();
        List<Element> items = new ArrayList<Element>();
        items.add(DOMUtils.loadDocument(data).getDocumentElement());
        if (!StringUtil.isEmpty(info.getBasePath())) {
            for (String step : info.getBasePath().split("\\.")) {
                List<Element> next = new ArrayList<Element>();
                for (Element item : items) {
                    next.addAll(DOMUtils.getChildElementList(item, step));
                }
                items = next;
            }
        }
        for (Element item : items) {
            String value = select(item, info.getValuePath());
            if (value != null) {
                String label = StringUtil.isEmpty(info.getLabelPath()) ? null : select(item, info.getLabelPath());
                result.add(new PropDefAllowedValue(info.getPropDef(), value, label == null ? value : label));
            }
        }
        return result;
    }

    private static String select(Element element, String path) {
        String result = null;
        if (StringUtil.isEmpty(path)) {
            result = DOMUtils.getChildText(element);
        }
        else {
            String[] steps = path.split("\\.");
            for (int i = 0; i < steps.length - 1 && element != null; i++) {
                element = DOMUtils.getFirstChild(element, steps[i]);
            }
            if (element != null) {
                Element last = DOMUtils.getFirstChild(element, steps[steps.length - 1]);
                if (last != null) {
                    result = DOMUtils.getChildText(last);
                }
                else if (element.hasAttribute(steps[steps.length - 1])) {
                    result = element.getAttribute(steps[steps.length - 1]);
                }
            }
        }
        return result;
    }
}
