/*
 * Converts a versioned PropSheetGroup to and from an XML element holding its id and the string
 * form of each member Handle. toXML writes one child list for sheet handles and one for def
 * handles, and toObject reads them back into the handle sets. The layout is propSheetGroup[id] >
 * propSheets > propSheet[propSheetHandle], followed by a matching propSheetDefs list. Members in
 * the mapped Hibernate sets are not written.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The element names below are shared by toObject and toXML, so renaming one changes the stored
 * format both ways.
 */
public class PropSheetGroupVCHelper extends XMLVCHelper<PropSheetGroup> {
    
    public static final String PROP_SHEET_GROUP_ELEMENT = "propSheetGroup";
    public static final String PROP_SHEET_GROUPS_ELEMENT = "propSheetGroups";
    public static final String ID_ATTRIBUTE = "id";
    public static final String PROP_SHEETS_ELEMENT = "propSheets";
    public static final String PROP_SHEET_ELEMENT = "propSheet";
    public static final String PROP_SHEET_HANDLE_ATTRIBUTE = "propSheetHandle";
    public static final String PROP_SHEET_DEFS_ELEMENT = "propSheetDefs";
    public static final String PROP_SHEET_DEF_ELEMENT = "propSheetDef";
    public static final String PROP_SHEET_DEF_HANDLE_ATTRIBUTE = "propSheetDefHandle";
    
    @Override
    public PropSheetGroup toObject(Element element) {
        PropSheetGroup result = new PropSheetGroup();
        // Replaces the id generated by the constructor, so the restored group keeps its stored
        // identity.
        result.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        
        Element propSheetsElement = DOMUtils.getFirstChild(element, PROP_SHEETS_ELEMENT);
        for (Element propSheetElement : DOMUtils.getChildElementArray(propSheetsElement, PROP_SHEET_ELEMENT)) {
            String handleString = propSheetElement.getAttribute(PROP_SHEET_HANDLE_ATTRIBUTE);
            // Uses the Handle string constructor, which reads back the text that toXML wrote with
            // Handle.toString.
            Handle handle = new Handle(handleString);
            // Writes the field directly rather than calling addPropSheet, which would need the
            // group to be versioned already and would resolve nothing.
            result.propSheetHandles.add(handle);
        }
        
        Element propSheetDefsElement = DOMUtils.getFirstChild(element, PROP_SHEET_DEFS_ELEMENT);
        for (Element propSheetDefElement : DOMUtils.getChildElementArray(propSheetDefsElement, PROP_SHEET_DEF_ELEMENT)) {
            String handleString = propSheetDefElement.getAttribute(PROP_SHEET_DEF_HANDLE_ATTRIBUTE);
            Handle handle = new Handle(handleString);
            result.propSheetDefHandles.add(handle);
        }

        // A freshly read group starts clean, whatever flag the PersistenceData constructor set.
        result.getPersistenceData().setDirty(false);
        return result;
    }
    
    @Override
    public Element toXML(PropSheetGroup object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        // The id round-trips as UUID text, which toObject reads back with getUUIDAttribute.
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        
        Element propSheetsElement = doc.createElement(PROP_SHEETS_ELEMENT);
        for (Handle handle : object.propSheetHandles) {
            Element propSheetElement = doc.createElement(PROP_SHEET_ELEMENT);
            propSheetElement.setAttribute(PROP_SHEET_HANDLE_ATTRIBUTE, handle.toString());
            propSheetsElement.appendChild(propSheetElement);
        }
        // The propSheets wrapper is appended even when it has no children, so toObject always
        // finds it.
        element.appendChild(propSheetsElement);
        
        Element propSheetDefsElement = doc.createElement(PROP_SHEET_DEFS_ELEMENT);
        for (Handle handle : object.propSheetDefHandles) {
            Element propSheetDefElement = doc.createElement(PROP_SHEET_DEF_ELEMENT);
            propSheetDefElement.setAttribute(PROP_SHEET_DEF_HANDLE_ATTRIBUTE, handle.toString());
            propSheetDefsElement.appendChild(propSheetDefElement);
        }
        element.appendChild(propSheetDefsElement);
        
        return element;
    }
    
    @Override
    public String getObjectElementName() {
        return PROP_SHEET_GROUP_ELEMENT;
    }
    
    @Override
    public String getObjectCollectionElementName() {
        return PROP_SHEET_GROUPS_ELEMENT;
    }

    @Override
    public Class<PropSheetGroup> getPersistentClass() {
        return PropSheetGroup.class;
    }

}
