/*
 * Reads a property-definition XML file and merges it into a PropSheetDef held by a PropSheetGroup.
 * Callers first call getRootElement to parse the file given to the constructor, then pass that
 * root element and the group to load. If the group already has a definition with that name, load
 * updates it in place: it adds new properties, overwrites matching ones and removes direct
 * properties that the file does not name. Otherwise load creates a definition through the
 * registered factory and saves it in the Hibernate session from PropertyConfiguration.
 * readPropertyDefintion turns each property element into a PropDef and maps UI type names onto
 * PropDefType values.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.hibernate.Session;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PropSheetDefLoader {
    private File inputFile;

    /**
     * The file is read only later, by getRootElement; a null file is rejected here so the failure
     * shows up at construction.
     */
    public PropSheetDefLoader(File inputFile) {
        if (inputFile == null) {
            throw new NullPointerException("Input File cannont be null!");
        }
        this.inputFile = inputFile;
    }

    /**
     * Return PropSheetDef loaded from xml; will be an existing
     * PropSheetDef object if it already existed
     */
    public PropSheetDef load(PropSheetGroup propSheetGroup, Element rootElement) {
        // Any root other than property-def-group fails before the group is looked up or changed.
        if (!rootElement.getTagName().equals("property-def-group")) {
            throw new RuntimeException("Not a property-def-group xml!");
        }
        
        String name = rootElement.getAttribute("name");
        PropSheetDef result = propSheetGroup.getPropSheetDef(name);
        
        if (result != null) {
            // Starts as the definition's direct PropDefs. Each one matched by name below is struck
            // off, so whatever is left after the loop had no property element in the file.
            List<PropDef> removals = result.getDirectPropDefList();

            for (Element propDefElement : DOMUtils.getChildElementList(rootElement, "property")) {
                // A fresh PropDef is parsed even when the name already exists. In that case it
                // only supplies values to copy, and the existing object is kept.
                PropDef propDef = readPropertyDefintion(propDefElement, result);
                String propName = propDef.getName();
                
                PropDef existingPropDef = result.getPropDef(propName);
                if (existingPropDef == null) {
                    result.addPropDef(propDef);
                }
                else {
                    removals.remove(existingPropDef);
                    
                    existingPropDef.setDescription(propDef.getDescription());
                    existingPropDef.setPlaceholder(propDef.getPlaceholder());
                    existingPropDef.setDefaultValue(propDef.getDefaultValue());
                    existingPropDef.setLabel(propDef.getLabel());
                    existingPropDef.setPattern(propDef.getPattern());
                    existingPropDef.setHidden(propDef.isHidden());
                    existingPropDef.setRequired(propDef.isRequired());
                    existingPropDef.setType(propDef.getType());
                    
                    // Allowed values are replaced wholesale rather than merged, so values dropped
                    // from the XML disappear.
                    existingPropDef.removeAllAllowedValues();
                    for (PropDefAllowedValue val : propDef.getAllowedValues()) {
                        existingPropDef.addAllowedValue(val.getValue(), val.getLabel());
                    }
                }
            }
            
            // Runs only after every element has been processed, so a property is removed only if
            // no element in the file named it.
            for (PropDef remove : removals) {
                result.removePropDef(remove);
            }
        }
        else {
            // create our new PropSheetDef
            result = PropSheetDefFactoryRegistry.getFactory().createPropSheetDef(propSheetGroup, name);
            // The new definition is saved before any PropDef is built against it, and saved again
            // at the end once all of them are attached.
            getSession().save(result);
            
            // add prop definitions
            for (Element propDefElement : DOMUtils.getChildElementList(rootElement, "property")) {
                PropDef propDef = readPropertyDefintion(propDefElement, result);
                result.addPropDef(propDef);
            }
            
            getSession().save(result);
        }
        
        return result;
    }
    
    /**
     * Builds an unsaved PropDef owned by group. The required flag and name come from the property
     * element, and every other field comes from its property-ui child. The required-and-hidden
     * check runs only after all fields are set, and it throws instead of returning.
     */
    public PropDef readPropertyDefintion(Element eprop, 
            PropSheetDef group) {
        Element uiElement = DOMUtils.getFirstChild(eprop, "property-ui");
        
        String pType = uiElement.getAttribute("type");
        if (pType.equals("checkBox")) {
            pType = "checkbox";
        }
        else if (pType.equals("textAreaBox")) {
            pType = "textarea";
        }
        else {
            // Any other type has its last three characters cut without checking that they are
            // "Box": "textBox" becomes "text", then TEXT at the enum lookup. A type shorter than
            // three characters makes substring throw.
            pType = pType.substring(0, pType.length() - "Box".length());
        }

        // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
        // false.
        boolean pRequired = Boolean.valueOf(eprop.getAttribute("required"));
        String pName = eprop.getAttribute("name");
        String pDescription = uiElement.getAttribute("description");
        String pPlaceholder = uiElement.getAttribute("placeholder");
        // Label, pattern and default-value become null when blank, while description and
        // placeholder are kept exactly as read.
        String pLabel = StringUtil.trimToNull(uiElement.getAttribute("label"));
        String pPattern = StringUtil.trimToNull(uiElement.getAttribute("pattern"));
        String pDefaultValue = StringUtil.trimToNull(uiElement.getAttribute("default-value"));
        boolean pHidden = Boolean.valueOf(uiElement.getAttribute("hidden"));
        
        // Upper-casing with Locale.US keeps the enum lookup independent of the default locale, and
        // hyphens become underscores. An unknown name makes valueOf throw
        // IllegalArgumentException.
        PropDef.PropDefType pDefType = PropDef.PropDefType.valueOf(
            pType.toUpperCase(Locale.US).replace("-", "_"));

        PropDef prop = new PropDef(group, pName);
        prop.setType(pDefType);
        prop.setDescription(pDescription);
        prop.setPlaceholder(pPlaceholder);
        prop.setLabel(pLabel);
        prop.setPattern(pPattern);
        prop.setDefaultValue(pDefaultValue);
        prop.setRequired(pRequired);
        prop.setHidden(pHidden);
        
        if (pRequired && pHidden) {
            throw new RuntimeException(
                "Properties can not be both required and hidden (property " 
                + pName + ")"
            );
        }

        // Value children are read only for types that take allowed values and are ignored
        // otherwise. Each child's text is the value and its label attribute is trimmed to null.
        if (pDefType.hasAllowedValues()) {
            for (Element valueElem : DOMUtils.getChildElementList(eprop, "value")) {
                String value = DOMUtils.getChildText(valueElem);
                String label = StringUtil.trimToNull(valueElem.getAttribute("label"));
                prop.addAllowedValue(value, label);
            }
        }
        return prop;
    }
    
    /**
     * Parses inputFile again on every call with a namespace-aware factory. Parse and I/O failures
     * propagate to the caller as checked exceptions.
     */
    public Element getRootElement() 
        throws ParserConfigurationException, IOException, SAXException 
    {
        DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(inputFile);
        Element rootElement = doc.getDocumentElement();
        return rootElement;
    }

    /**
     * Looks up the session through the PropertyConfiguration singleton on each call instead of
     * holding one.
     */
    private Session getSession() {
        PropertyConfiguration config = PropertyConfiguration.getInstance();
        return config.getSessionLookup().getSession();
    }
}
