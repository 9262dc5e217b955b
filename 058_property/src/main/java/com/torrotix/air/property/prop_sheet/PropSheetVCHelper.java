/*
 * Turns a PropSheet into a "propSheet" element and back by reading and writing its fields
 * directly. toXML writes an attribute only for a non-null field, except the id, which it always
 * writes. It also always appends the values collection, even when it is empty. toObject reads each
 * attribute back, so a missing attribute leaves its field null. It rebuilds the values with
 * PropValueVCHelper and points each one at the new sheet, then marks the sheet clean so a loaded
 * sheet does not count as changed.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.prop_value.PropValueVCHelper;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts a versioned PropSheet to and from a "propSheet" XML element. Definition, template and
 * group are written as the references the sheet holds, values through PropValueVCHelper.
 */
public class PropSheetVCHelper extends XMLVCHelper<PropSheet> {
    public static final String PROP_SHEET_ELEMENT = "propSheet";
    public static final String PROP_SHEETS_ELEMENT = "propSheets";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String PROP_SHEET_DEF_HANDLE = "propSheetDefHandle";
    public static final String PROP_SHEET_DEF_ID = "propSheetDefId";
    public static final String TEMPLATE_HANDLE = "templateHandle";
    public static final String TEMPLATE_ID = "templatePropSheetId";
    public static final String PROP_SHEET_GROUP_HANDLE = "propSheetGroupHandle";

    @Override
    public PropSheet toObject(Element element) {
        PropSheet result = new PropSheet();
        result.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        result.name = getNullableStringAttribute(element, NAME_ATTRIBUTE);
        result.propSheetDefHandleString = getNullableStringAttribute(element, PROP_SHEET_DEF_HANDLE);
        result.propSheetDefId = getUUIDAttribute(element, PROP_SHEET_DEF_ID);
        result.templateHandleString = getNullableStringAttribute(element, TEMPLATE_HANDLE);
        result.templatePropSheetId = getUUIDAttribute(element, TEMPLATE_ID);
        // The group handle is parsed into a Handle only when the attribute exists; otherwise the
        // field keeps its default.
        String groupHandle = getNullableStringAttribute(element, PROP_SHEET_GROUP_HANDLE);
        if (groupHandle != null) {
            result.propSheetGroupHandle = new Handle(groupHandle);
        }

        PropValueVCHelper propValueHelper = new PropValueVCHelper();
        // Values sit under the collection element that PropValueVCHelper names; if that child is
        // missing, no values are added.
        Element propValuesElement = DOMUtils.getFirstChild(element, propValueHelper.getObjectCollectionElementName());
        if (propValuesElement != null) {
            for (PropValue propValue : propValueHelper.toObjectList(propValuesElement)) {
                // Each value is linked back to the sheet before it is added, so every loaded value
                // has its owner set.
                propValue.setPropSheet(result);
                result.propValues.add(propValue);
            }
        }

        // Loading is not a change.
        result.getPersistenceData().setDirty(false);
        return result;
    }

    @Override
    public Element toXML(PropSheet object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        // The id is written unconditionally, so the sheet must have a non-null id here.
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        setAttribute(element, NAME_ATTRIBUTE, object.name);
        setAttribute(element, PROP_SHEET_DEF_HANDLE, object.propSheetDefHandleString);
        setAttribute(element, PROP_SHEET_DEF_ID, object.propSheetDefId);
        setAttribute(element, TEMPLATE_HANDLE, object.templateHandleString);
        setAttribute(element, TEMPLATE_ID, object.templatePropSheetId);
        // The handle is written through toString, and toObject reads it back with new
        // Handle(String).
        setAttribute(element, PROP_SHEET_GROUP_HANDLE, object.propSheetGroupHandle);

        PropValueVCHelper propValueHelper = new PropValueVCHelper();
        // The set is copied into an array because the value helper takes an array. Its element is
        // appended even when the array is empty.
        PropValue[] propValues = object.propValues.toArray(new PropValue[object.propValues.size()]);
        element.appendChild(propValueHelper.toXML(propValues, doc));
        return element;
    }

    /**
     * Null values are skipped, so a null field leaves no attribute at all rather than an empty or
     * "null" string.
     */
    private void setAttribute(Element element, String name, Object value) {
        if (value != null) {
            element.setAttribute(name, value.toString());
        }
    }

    @Override
    public String getObjectElementName() {
        return PROP_SHEET_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_SHEETS_ELEMENT;
    }

    @Override
    public Class<PropSheet> getPersistentClass() {
        return PropSheet.class;
    }
}
