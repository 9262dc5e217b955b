/*
 * Builds the plugin model from plugin.xml as a SAX content handler. It takes over four elements
 * itself (property-group, type, validation and plugin-type) and passes every other element to the
 * base handler. Several of the base handler's hooks are overridden so that content nested in a
 * property group goes to the group rather than to the command. The handler relies on a strict
 * order: plugin-type sets pluginType before the header ends, handleHeaderEnd creates the
 * PluginExtension from it, and handlePluginEnd later copies the collected groups into that
 * extension. A lot of the routing is decided by looking a fixed depth down tagNameStack and by
 * checking whether curGroup or curGroupProp is null.
 */
package com.torrotix.air.plugin.server.xml.ubuild;

import com.torrotix.air.plugin.server.ext.ubuild.CommandExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandPropertyUIType;
import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandType;
import com.torrotix.air.plugin.server.ext.ubuild.PluginExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.ubuild.PluginType;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupPropertyUI;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupPropertyUIType;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupType;
import com.torrotix.air.plugin.server.ext.ubuild.ValidationScript;
import com.torrotix.air.plugin.server.xml.ServerPluginXMLContentHandler;
import com.torrotix.air.plugin_command.properties.SelectValue;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UBuildXMLContentHandler extends ServerPluginXMLContentHandler {
    public static final String LANGUAGE_ATTRIBUTE = "language";
    public static final String PLUGIN_TYPE_ELEMENT = "plugin-type";
    public static final String PROPERTY_GROUP_ELEMENT = "property-group";
    public static final String TYPE_ELEMENT = "type";
    public static final String VALIDATION_ELEMENT = "validation";
    
    /**
     * Set when a property starts inside a property-group and cleared when that property ends;
     * while it is non-null, value elements go to this group property.
     */
    PropertyGroupProperty curGroupProp = null;
    /**
     * Non-null only between a property-group's start and end; handleValidationEnd uses it to
     * choose between the group and the command.
     */
    PluginPropertyGroup curGroup = null;
    /**
     * Filled in document order as each group ends and read only in handlePluginEnd.
     */
    List<PluginPropertyGroup> propGroups = new ArrayList<PluginPropertyGroup>();
    boolean groupHasProp = false;

    /**
     * Written by handleValidationStart and read by handleValidationEnd.
     */
    String language = null;
    
    /**
     * Stays null unless a plugin-type element is seen, and handleHeaderEnd then falls back to
     * Automation.
     */
    PluginType pluginType;
    /**
     * Holds the value of the most recent type element; a validation outside any group pairs its
     * script with it.
     */
    PluginCommandType commandType = null;
    
    @Override
    public void startElement(String ns, String localName, String qName, Attributes attrs) throws SAXException {
        // Each start handler runs before the push, so the top of the stack is still the enclosing
        // element while the parent is checked. Each of these elements also gets a fresh tagText
        // buffer.
        if (localName.equals(PROPERTY_GROUP_ELEMENT)) {
            handlePropertyGroupStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(TYPE_ELEMENT)) {
            handleTypeStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        } 
        else if (localName.equals(VALIDATION_ELEMENT)) {
            handleValidationStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        } 
        else if (localName.equals(PLUGIN_TYPE_ELEMENT)) {
            handlePluginTypeStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        } else {
            super.startElement(ns, localName, qName, attrs);
        }
    }
    
    
    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        // The end handler runs before the pop, so the element being closed is still on top of the
        // stack when its handler runs.
        if (localName.equals(PROPERTY_GROUP_ELEMENT)) {
            handlePropertyGroupEnd();
            tagNameStack.pop();
        } else if (localName.equals(TYPE_ELEMENT)) {
            handleTypeEnd();
            tagNameStack.pop();
        } else if (localName.equals(VALIDATION_ELEMENT)) {
            handleValidationEnd();
            tagNameStack.pop();
        } else if (localName.equals(PLUGIN_TYPE_ELEMENT)) {
            handlePluginTypeEnd();
            tagNameStack.pop();
        } else {
            super.endElement(ns, localName, qName);
        }
    }
    
    
    @Override
    protected void handleHeaderEnd() throws SAXException {
        PluginExtension ext = null;
        
        // equals on an enum constant returns false for a null pluginType, so a document with no
        // plugin-type element gets an Automation extension.
        if (PluginType.Source.equals(this.pluginType)) {
            ext = new PluginExtension(PluginType.Source);
        }
        else if (PluginType.Dashboard.equals(this.pluginType)) {
            ext = new PluginExtension(PluginType.Dashboard);
        }
        else {
            ext = new PluginExtension(PluginType.Automation);
        }
        
        super.handleHeaderEnd();
        
        // The extension is attached only after the base header handling has run.
        plugin.setExtension(ext);
    }
    
    protected void handlePluginTypeStart(Attributes attrs) throws SAXException {
        // plugin-type is accepted only as a direct child of header.
        checkParentElementType("header", PLUGIN_TYPE_ELEMENT);
    }
    protected void handlePluginTypeEnd() throws SAXException {
        String val = tagText.toString().trim();
        try {
            // valueOf matches constant names exactly and is case-sensitive: "Source" is accepted,
            // while " source " trims to "source" and is rejected.
            this.pluginType = PluginType.valueOf(val);
        } catch (Exception x) {
            // The IllegalArgumentException from valueOf becomes a SAXException, so the parser
            // reports it like any other document error.
            throw new SAXException(val + " is not a valid plugin type");
        }
    }
    
    @Override
    protected void handlePropertyStart(Attributes attrs) throws SAXException {
        // A property may sit under properties or under property-group. Because the push comes
        // after this hook, peek returns the enclosing element and decides the branch.
        checkParentElementType(new String[] {"properties", PROPERTY_GROUP_ELEMENT }, "property");
        
        if (tagNameStack.peek().equals(PROPERTY_GROUP_ELEMENT)) {
            String name = null;
            // Boolean.valueOf gives true only for "true" in any letter case, so required="yes" or
            // a missing attribute means false.
            Boolean required = false;
        
            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getLocalName(i);
                String attrValue = attrs.getValue(i);
        
                if (attrName.equals("name")) {
                    name = attrValue;
                }
                else if (attrName.equals("required")) {
                    required = Boolean.valueOf(attrValue);
                }
                else {
                    // Only name and required are allowed on a group property; any other attribute
                    // stops the parse.
                    throw new SAXException("Unknown attribute on property element " + attrName);
                }
            }
            
            if (name == null) {
                throw new SAXException("name is a required attribute on property");
            }
            
            // The property joins the current group immediately and is kept as curGroupProp so that
            // nested property-ui, value, description and default-value elements can reach it.
            PropertyGroupProperty prop = new PropertyGroupProperty(name, required, null);
            curGroup.addProperty(prop);
            curGroupProp = prop;
        }
        else {
            super.handlePropertyStart(attrs);
        }
    }
    
    
    @Override
    protected void handlePropertyEnd() throws SAXException {
        // The base handler finishes first. Clearing curGroupProp afterwards means value elements
        // outside this property no longer go to the group path.
        super.handlePropertyEnd();
        if (curGroupProp != null) {
            curGroupProp = null;
        }
    }
    
    protected void handleValidationStart(Attributes attrs) throws SAXException {
        // validation is allowed under step-type, where it sets the command's extension, or under
        // property-group, where it sets the group's script.
        checkParentElementType(new String[] { "step-type", PROPERTY_GROUP_ELEMENT }, VALIDATION_ELEMENT);

        for (int i = 0; i < attrs.getLength(); i++) {
            String scriptLang = attrs.getLocalName(i);
            String scriptLangVal = attrs.getValue(i);
    
            if (scriptLang.equals(LANGUAGE_ATTRIBUTE)) {
                language = scriptLangVal;
            }
            else  {
                // language is the only attribute allowed; anything else is rejected, even though
                // the message says property element.
                throw new SAXException("Unknown attribute on property element " + scriptLang);
            }
        }
        
        if (language == null) {
            throw new SAXException("language is a required attribute on validation");
        }
    }
    
    
    /**
     * Pairs the trimmed script with the language. Inside a property-group the script goes to the
     * group; otherwise it goes to the command with commandType taken from the most recent type
     * element.
     */
    protected void handleValidationEnd() throws SAXException {
        String scriptVal = tagText.toString().trim();
        ValidationScript validationScript = new ValidationScript(this.language, scriptVal);
        if (curGroup != null) {
            curGroup.setValidationScript(validationScript);
        }
        else {
            curCommand.setExtension(new CommandExtension(commandType, validationScript));
        }
    }
    
    
    
    /**
     * property-ui must be a direct child of property.
     */
    protected void handlePropertyUIStart(Attributes attrs) throws SAXException {
        checkParentElementType("property", "property-ui");
    
        // the property's container sits below the property element on the stack
        if (tagNameStack.get(tagNameStack.size() - 2).equals(PROPERTY_GROUP_ELEMENT)) {
            PropertyGroupPropertyUIType type = null;
            String label = null;
            String description = null;
            String defaultValue = null;
            Boolean hidden = false;
        
            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getLocalName(i);
                String attrValue = attrs.getValue(i);

                if (attrName.equals("label")) {
                    label = attrValue;
                }
                else if (attrName.equals("description")) {
                    description = attrValue;
                }
                else if (attrName.equals("default-value")) {
                    defaultValue = attrValue;
                }
                else if (attrName.equals("hidden")) {
                    hidden = Boolean.valueOf(attrValue);
                }
                else if (attrName.equals("type")) {
                    // An unknown type name makes valueOf throw IllegalArgumentException rather
                    // than a SAXException.
                    type = PropertyGroupPropertyUIType.valueOf(attrValue);
                }
                else {
                    throw new SAXException("Unknown attribute on property-ui : " + attrName);
                }
            }
        
            if (label == null) {
                // The label falls back to the property name, so a property named "timeout" with no
                // label attribute is shown as "timeout".
                label = curGroupProp.getName();
            }
        
            // type is checked after the loop, so a property-ui without it is rejected even when
            // every other attribute is valid.
            if (type == null) {
                throw new SAXException("type is a required attribute on property-ui");
            }
        
            PropertyGroupPropertyUI ui = new PropertyGroupPropertyUI(type, label, description, defaultValue, hidden);
        
            curGroupProp.setPropertyUI(ui);
            // Both branches set the base handler's hasPropUi flag once a UI has been built.
            hasPropUi = true;
        }
        else {
            // This branch is for a property under properties: the UI becomes a
            // PluginCommandPropertyUIExtension on the base handler's curProp instead of a group
            // property UI.
            PluginCommandPropertyUIType propType = null;
            String label = null;
            String description = null;
            String defaultValue = null;
            Boolean hidden = false;
        
            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getLocalName(i);
                String attrValue = attrs.getValue(i);

                if (attrName.equals("label")) {
                    label = attrValue;
                }
                else if (attrName.equals("description")) {
                    description = attrValue;
                }
                else if (attrName.equals("default-value")) {
                    defaultValue = attrValue;
                }
                else if (attrName.equals("hidden")) {
                    hidden = Boolean.valueOf(attrValue);
                }
                else if (attrName.equals("type")) {
                    propType = PluginCommandPropertyUIType.valueOf(attrValue);
                }
                else {
                    throw new SAXException("Unknown attribute on property-ui : " + attrName);
                }
            }
        
            if (label == null) {
                label = curProp.getName();
            }
        
            if (propType == null) {
                throw new SAXException("type is a required attribute on property-ui");
            }
        
            PluginCommandPropertyUIExtension ext = new PluginCommandPropertyUIExtension(propType, label, 
                    description, defaultValue, hidden);
            
            curProp.setExtension(ext);
            hasPropUi = true;
        }
    }
    
    @Override
    protected void handleValueEnd() throws SAXException {
        // A non-null curGroupProp means this value belongs to a group property; the label comes
        // from curAllowedValueLabel, which this class never sets.
        if (curGroupProp != null) {
            String val = tagText.toString().trim();
            curAllowedValueValue = val;

            SelectValue value = new SelectValue(curAllowedValueLabel, curAllowedValueValue);

            curGroupProp.addAllowedValue(value);
            // Both fields are reset so the next value element does not inherit this one's label.
            curAllowedValueLabel = null;
            curAllowedValueValue = null;
        } else {
            super.handleValueEnd();
        }
    }
    
    protected void handlePropertyGroupStart(Attributes attrs) throws SAXException {
        // Property groups must be direct children of plugin.
        checkParentElementType("plugin", PROPERTY_GROUP_ELEMENT);
        String name = null;
        PropertyGroupType type = null;
        
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
    
            if (attrName.equals("name")) {
                name = attrValue;
            }
            else if (attrName.equals("type")) {
                // An unrecognised group type makes valueOf throw IllegalArgumentException before
                // the required-attribute checks are reached.
                type = PropertyGroupType.valueOf(attrValue);
            }
            else {
                throw new SAXException("Unknown attribute on property-group : " + attrName);
            }
        }
        
        if (name == null) {
            throw new SAXException("Attribute name is required on property-group");
        }
        
        if (type == null) {
            throw new SAXException("Attribute type is required on property-group");
        }
        
        // The group is created only after both checks pass, so curGroup stays null when the start
        // fails.
        this.curGroup = new PluginPropertyGroup(type);
        this.curGroup.setName(name);
    }
    
    /**
     * This runs after any nested description element, so the group's own text is taken as the
     * description only when no description element set one. Groups are kept in document order.
     */
    protected void handlePropertyGroupEnd() throws SAXException {
        String val = tagText.toString().trim();
        if (curGroup.getDescription() == null) {
            curGroup.setDescription(val);
        }
        // The group is stored for handlePluginEnd; setting curGroup back to null sends any later
        // validation element to the command instead.
        this.propGroups.add(curGroup);
        this.curGroup = null;
    }
    
    
    @Override
    protected void handlePluginEnd() throws SAXException {
        // The cast relies on handleHeaderEnd having attached a PluginExtension earlier in the
        // document.
        super.handlePluginEnd();
        
        PluginExtension ext = (PluginExtension)this.plugin.getExtension();
        
        for (PluginPropertyGroup propGroup : propGroups) {
            ext.addPropertyGroup(propGroup);
        }
    }
    
    
    protected void handleTypeStart(Attributes attrs) throws SAXException {
        // type is accepted only directly under step-type.
        checkParentElementType("step-type", TYPE_ELEMENT);
    }
    
    protected void handleTypeEnd() throws SAXException {
        String val = tagText.toString().trim();        
        // Unlike plugin-type, an unknown value here is not caught, so the IllegalArgumentException
        // from valueOf propagates unchanged.
        this.commandType = PluginCommandType.valueOf(val);
    }
    
    
    @Override
    protected void handleDescriptionEnd() throws SAXException {
        // The description is still on top of the stack, so size - 2 is its parent.
        String parentElementName = tagNameStack.get(tagNameStack.size() - 2);
        
        String val = tagText.toString().trim();
        
        if (parentElementName.equals(PROPERTY_GROUP_ELEMENT)) {
            curGroup.setDescription(val);
        }
        else if (parentElementName.equals("property-ui")) {
            // With the stack [plugin, property-group, property, property-ui, description], size -
            // 4 is index 1, which is the property's container, property-group.
            String propContainerElementName = tagNameStack.get(tagNameStack.size() - 4);
            
            if (propContainerElementName.equals(PROPERTY_GROUP_ELEMENT)) {
                // The UI object already exists because handlePropertyUIStart set it when
                // property-ui opened.
                curGroupProp.getPropertyUI().setDescription(val);
            }
            else if (propContainerElementName.equals("properties")) {
                PluginCommandPropertyUIExtension extension = (PluginCommandPropertyUIExtension)curProp.getExtension();
                extension.setDescription(val);
            }
            else {
                throw new SAXException("description can only be on a property-ui element inside either a property group or property element.");
            }
        }
        else {
            super.handleDescriptionEnd();
        }
    }

    @Override
    protected void handleDefaultValueEnd() throws SAXException {
        // The same depth rule applies: default-value is on top, so size - 2 is its parent element.
        String parentElementName = tagNameStack.get(tagNameStack.size() - 2);
        
        String defaultValue = tagText.toString().trim();
        boolean handled = false;
        
        // The size check keeps size - 4 from going below zero when the stack is shallow.
        if (parentElementName.equals("property-ui") && tagNameStack.size() >= 4) {
            String propContainerElementName = tagNameStack.get(tagNameStack.size() - 4);
            
            if (propContainerElementName.equals(PROPERTY_GROUP_ELEMENT)) {
                curGroupProp.getPropertyUI().setDefaultValue(defaultValue);
                handled = true;
            }
        }
        
        // Every default-value that is not under a group property's property-ui, including one
        // under a command property's property-ui, goes to the base handler.
        if (!handled) {
            super.handleDefaultValueEnd();
        }
    }
}
