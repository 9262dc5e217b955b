/*
 * Converts PropSheetDef objects to and from XML for the XMLVCHelper framework. toObject reads the
 * id, name, description, nested property definitions, template references, sheet references and
 * group handle directly into the definition's fields, then marks the result as not dirty. toXML
 * writes the same fields back out. The element and attribute names below define the format, and
 * both directions must agree on it. Nested PropDefs are delegated to PropDefVCHelper in both
 * directions.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefVCHelper;
import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropSheetDefVCHelper extends XMLVCHelper<PropSheetDef> {
    public static final String PROP_SHEET_DEF_ELEMENT = "propSheetDef";
    public static final String PROP_SHEET_DEFS_ELEMENT = "propSheetDefs";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String PROP_SHEET_REFERENCES_ELEMENT = "propSheetReferences";
    public static final String PROP_SHEET_REFERENCE_ELEMENT = "propSheetReference";
    /**
     * A propSheetReference element can carry an id, a handle or both. toXML writes exactly one of
     * them per element, and toObject reads both from each element.
     */
    public static final String PROP_SHEET_REFERENCE_ID_ATTRIBUTE = "propSheetId";
    public static final String PROP_SHEET_REFERENCE_HANDLE_ATTRIBUTE = "propSheetHandle";
    /**
     * The template id and handle are optional attributes on the propSheetDef element itself.
     */
    public static final String TEMPLATE_ID = "templatePropDefSheetId";
    public static final String TEMPLATE_HANDLE = "templatePropDefSheetHandle";
    public static final String PROP_SHEET_GROUP_HANDLE = "propSheetGroupHandle";
    
    /**
     * Assigns fields directly instead of through setters and starts from the no-argument
     * constructor.
     */
    @Override
    public PropSheetDef toObject(Element element) {
        PropSheetDef result = new PropSheetDef();
        
        result.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        result.name = getNullableStringAttribute(element, NAME_ATTRIBUTE);
        result.description = getNullableStringAttribute(element, DESCRIPTION_ATTRIBUTE);
        
        // The nested list sits under PropDefVCHelper's collection element. Each parsed PropDef is
        // then pointed back at the new definition.
        PropDefVCHelper propDefHelper = new PropDefVCHelper();
        String propDefsName = propDefHelper.getObjectCollectionElementName();
        Element propDefsElement = DOMUtils.getFirstChild(element, propDefsName);
        result.propDefs = propDefHelper.toObjectList(propDefsElement);
        for (PropDef propDef : result.propDefs) {
            propDef.setPropSheetDef(result);
        }
        
        // The hasAttribute checks leave template fields unset when the attributes are absent.
        if (element.hasAttribute(TEMPLATE_ID)) {
            result.templatePropSheetDefId = getUUIDAttribute(element, TEMPLATE_ID);
        }

        if (element.hasAttribute(TEMPLATE_HANDLE)) {
            result.templateHandleString = element.getAttribute(TEMPLATE_HANDLE);
        }
        
        // A missing references element is allowed and simply yields no handles or ids.
        Element propSheetReferencesElement = DOMUtils.getFirstChild(element, PROP_SHEET_REFERENCES_ELEMENT);
        if (propSheetReferencesElement != null) {
            for (Element propSheetReferenceElement : DOMUtils.getChildElementArray(
                propSheetReferencesElement, PROP_SHEET_REFERENCE_ELEMENT)) {
                String propSheetReferenceHandleString = propSheetReferenceElement.getAttribute(PROP_SHEET_REFERENCE_HANDLE_ATTRIBUTE);
                // An empty handle attribute adds no PropSheetHandle; the same element may still
                // contribute an id below.
                if (!StringUtils.isEmpty(propSheetReferenceHandleString)) {
                    Handle propSheetReferenceHandle = new Handle(propSheetReferenceHandleString);
                    PropSheetHandle propSheetHandle = new PropSheetHandle(result, propSheetReferenceHandle);
                    result.propSheetHandles.add(propSheetHandle);
                }
                
                UUID propSheetId = getUUIDAttribute(propSheetReferenceElement, PROP_SHEET_REFERENCE_ID_ATTRIBUTE);
                // Only a non-null id is added, so handles and ids from the same element end up in
                // separate lists.
                if (propSheetId != null) {
                    result.propSheetIds.add(propSheetId);
                }
            }
        }
        
        String propSheetGroupHandleString = element.getAttribute(PROP_SHEET_GROUP_HANDLE);
        if (!StringUtils.isEmpty(propSheetGroupHandleString)) {
            result.propSheetGroupHandle = new Handle(propSheetGroupHandleString);
        }
        
        // Cleared last, after every field assignment, so the loaded object starts out unmodified.
        result.getPersistenceData().setDirty(false);
        
        return result;
    }

    public Element toXML(PropSheetDef object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        // The name is always written, while the description attribute is left out when it is null.
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        if (object.description != null) {
            element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        }
        
        PropDefVCHelper propDefHelper = new PropDefVCHelper();
        // The PropDef list is copied to an array for PropDefVCHelper's array form, and the
        // resulting collection element becomes the first child.
        PropDef[] propDefArray = object.propDefs.toArray(new PropDef[object.propDefs.size()]);
        element.appendChild(propDefHelper.toXML(propDefArray, doc));
        
        // The references element is always written, even when it stays empty, which toObject
        // accepts.
        Element propSheetReferencesElement = doc.createElement(PROP_SHEET_REFERENCES_ELEMENT);
        element.appendChild(propSheetReferencesElement);
        
        if (object.templatePropSheetDefId != null) {
            element.setAttribute(TEMPLATE_ID, object.templatePropSheetDefId.toString());
        }
        if (object.templateHandleString != null) {
            element.setAttribute(TEMPLATE_HANDLE, object.templateHandleString);
        }
        
        // Ids are written before handles, each in its own element. Reading the output back yields
        // the same ids and handles in the same relative order.
        for (UUID propSheetId : object.propSheetIds) {
            Element propSheetReferenceElement = doc.createElement(PROP_SHEET_REFERENCE_ELEMENT);
            propSheetReferenceElement.setAttribute(PROP_SHEET_REFERENCE_ID_ATTRIBUTE, propSheetId.toString());
            propSheetReferencesElement.appendChild(propSheetReferenceElement);
        }
        
        for (PropSheetHandle propSheetHandle : object.propSheetHandles) {
            Element propSheetReferenceElement = doc.createElement(PROP_SHEET_REFERENCE_ELEMENT);
            propSheetReferenceElement.setAttribute(PROP_SHEET_REFERENCE_HANDLE_ATTRIBUTE, propSheetHandle.getHandle().toString());
            propSheetReferencesElement.appendChild(propSheetReferenceElement);
        }
        
        // Written only when set; this matches the empty check in toObject.
        if (object.propSheetGroupHandle != null) {
            element.setAttribute(PROP_SHEET_GROUP_HANDLE, object.propSheetGroupHandle.toString());
        }
        
        return element;
    }

    public String getObjectElementName() {
        return PROP_SHEET_DEF_ELEMENT;
    }

    public String getObjectCollectionElementName() {
        return PROP_SHEET_DEFS_ELEMENT;
    }

    public Class<PropSheetDef> getPersistentClass() {
        return PropSheetDef.class;
    }
}
