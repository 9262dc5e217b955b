/*
 * Extends the base plugin SAX handler to read property groups, the plugin type and extra data on
 * each step-type. startElement and endElement send known element names to matching start and end
 * handlers and pass every other name to the superclass. Start handlers run before the name is
 * pushed on tagNameStack and end handlers run before it is popped, so parent checks see the
 * enclosing element. Property groups are built in curGroup and collected in propGroups, then
 * attached to the plugin's PluginExtension when the plugin element ends. The type, roles and
 * sub-tag children of a step-type are gathered in fields and merged into a UDCommandExtension in
 * handleStepTypeEnd, which then resets those fields.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ext.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.PropertyGroupPropertyUI;
import com.torrotix.air.plugin.server.ext.PropertyGroupPropertyUIType;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;
import com.torrotix.air.plugin.server.ud.ext.UDCommandExtension;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroup;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroupSpecialType;
import com.torrotix.air.plugin_command.properties.SelectValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UDServerPluginXMLContentHandler extends ServerPluginXMLContentHandler {
    public static final String PROPERTY_GROUP_ELEMENT = "property-group";

    public static final String TYPE_ELEMENT = "type";

    public static final String ROLE_ELEMENT = "role";

    public static final String ROLES_ELEMENT = "roles";
    
    public static final String SPECIAL_TYPE = "specialType";
    
    public static final String DEFAULT_PROPERTY_NAME_ATTRIBUTE = "default-name-property";
    
    public static final String PLUGIN_TYPE_ELEMENT = "plugin-type";

    public static final String SUB_TAG_ELEMENT = "sub-tag";

    public static final String ALLOWED_PARENT_ROLES_ELEMENT = "allowed-parent-roles";

    public static final String ALLOWED_PARENT_ROLE_ELEMENT = "allowed-parent-role";

    public static final String FOLDER_NAME_ELEMENT = "folder-name";

    public static final String ALLOWED_ROLE_NAME_ELEMENT = "allowed-role-name";

    public static final String DEFAULT_CHILD_FOLDERS_ELEMENT = "default-child-folders";

    public static final String DEFAULT_CHILD_FOLDER_ELEMENT = "default-child-folder";
    
    /**
     * Property inside a property-group whose property-ui and value children are being read; it is
     * null when no group property is open, and handleValueEnd uses that to tell group values from
     * base ones.
     */
    PropertyGroupProperty curGroupProp = null;

    /**
     * Group being built between the start and end of property-group; the nested handlers write
     * into it.
     */
    UDPluginPropertyGroup curGroup = null;

    /**
     * Finished groups in document order, added to the plugin extension in handlePluginEnd.
     */
    List<PluginPropertyGroup> propGroups = new ArrayList<PluginPropertyGroup>();

    boolean groupHasProp = false;

    /**
     * Role texts of the current step-type; null means no role was read, which decides whether
     * handleStepTypeEnd creates an extension.
     */
    protected List<String> curRoleNames;

    /**
     * Folder names of the open allowed-parent-role, created when it starts and handed to curGroup
     * when it ends.
     */
    protected Set<String> folderNames;

    protected String curAllowedRoleName = null;
    
    /**
     * Set by handleTypeEnd to reject a second type, and cleared when the step-type ends.
     */
    boolean hasType = false;

    boolean hasRoles = false;
    
    /**
     * Sub-tag text kept until handleStepTypeEnd, for the case where no extension exists yet when
     * sub-tag ends.
     */
    String subTag = null;

    boolean hasSubTag = false;
    
    /**
     * Set from the plugin-type element inside header; it stays null if the header has none.
     */
    PluginType pluginType;
    
    @Override
    public void startElement(String ns, String localName, String qName, Attributes attrs)
            throws SAXException {
        // Each branch calls its handler before pushing the name, so checkParentElementType and
        // peek still see the parent on top; tagText is then replaced so this element's own text
        // starts empty.
        if (localName.equals(PROPERTY_GROUP_ELEMENT)) {
            this.handlePropertyGroupStart(attrs);
            
            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(TYPE_ELEMENT)) {
            this.handleTypeStart(attrs);

            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(ROLE_ELEMENT)) {
            this.handleRoleStart(attrs);

            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(ROLES_ELEMENT)) {
            this.handleRolesStart(attrs);
    
            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(PLUGIN_TYPE_ELEMENT)) {
            this.handlePluginTypeStart(attrs);
    
            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(SUB_TAG_ELEMENT)) {
            this.handleSubTagStart(attrs);

            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(ALLOWED_PARENT_ROLES_ELEMENT)) {
            this.handleAllowedParentRolesStart(attrs);

            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(ALLOWED_PARENT_ROLE_ELEMENT)) {
            this.handleAllowedParentRoleStart(attrs);

            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(ALLOWED_ROLE_NAME_ELEMENT)) {
            this.handleAllowedRoleNameStart(attrs);

            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(DEFAULT_CHILD_FOLDERS_ELEMENT)) {
            this.handleDefaultChildFoldersStart(attrs);

            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(DEFAULT_CHILD_FOLDER_ELEMENT)) {
            this.handleDefaultChildFolderStart(attrs);

            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else if (localName.equals(FOLDER_NAME_ELEMENT)) {
            this.handleFolderNameStart(attrs);

            this.tagNameStack.push(localName);
            this.tagText = new StringBuilder();
        }
        else {
            // Names not listed here are handled entirely by the superclass, including their push
            // and text reset.
            super.startElement(ns, localName, qName, attrs);
        }
    }

    @Override
    public void endElement(String ns, String localName, String qName)
            throws SAXException {
        // Handlers run before the pop, so the closing element is still on top and the entry below
        // it is its parent.
        if (localName.equals(PROPERTY_GROUP_ELEMENT)) {
            this.handlePropertyGroupEnd();

            this.tagNameStack.pop();
        }
        else if (localName.equals(TYPE_ELEMENT)) {
            this.handleTypeEnd();

            this.tagNameStack.pop();
        }
        else if (localName.equals("description")) {
            this.handleDescriptionEnd();

            this.tagNameStack.pop();
        } 
        else if (localName.equals(ROLE_ELEMENT)) {
            this.handleRoleEnd();

            this.tagNameStack.pop();
        } 
        else if (localName.equals(ROLES_ELEMENT)) {
            this.handleRolesEnd();

            this.tagNameStack.pop();
        } 
        else if (localName.equals(ALLOWED_PARENT_ROLES_ELEMENT)
                || localName.equals(DEFAULT_CHILD_FOLDERS_ELEMENT)) {
            // These wrappers collect nothing themselves, because their children write straight
            // into curGroup.
            this.tagNameStack.pop();
        } 
        else if (localName.equals(PLUGIN_TYPE_ELEMENT)) {
            this.handlePluginTypeEnd();
    
            this.tagNameStack.pop();
        } 
        else if (localName.equals(SUB_TAG_ELEMENT)) {
            this.handleSubTagEnd();

            this.tagNameStack.pop();
        } 
        else if (localName.equals(ALLOWED_PARENT_ROLE_ELEMENT)) {
            this.handleAllowedParentRoleEnd();

            this.tagNameStack.pop();
        } 
        else if (localName.equals(ALLOWED_ROLE_NAME_ELEMENT)) {
            this.handleAllowedRoleNameEnd();

            this.tagNameStack.pop();
        } 
        else if (localName.equals(DEFAULT_CHILD_FOLDER_ELEMENT)) {
            this.handleDefaultChildFolderEnd();

            this.tagNameStack.pop();
        } 
        else if (localName.equals(FOLDER_NAME_ELEMENT)) {
            this.handleFolderNameEnd();

            this.tagNameStack.pop();
        } 
        else {
            super.endElement(ns, localName, qName);
        }
    }
    
    @Override
    protected void handleHeaderEnd() throws SAXException {
        PluginExtension ext = null;
        // Any value other than Source, including null when no plugin-type was read, gives an
        // Automation extension.
        if (PluginType.Source.equals(this.pluginType)) {
            ext = new PluginExtension(PluginType.Source);
        }
        else {
            // may be not set, may be set to Automation
            ext = new PluginExtension(PluginType.Automation);
        }
        
        super.handleHeaderEnd();
        
        this.plugin.setExtension(ext);
    }

    @Override
    protected void handlePropertyStart(Attributes attrs) throws SAXException {
        // property is accepted under either properties or property-group; only the group case is
        // handled here.
        checkParentElementType(new String[]{"properties", PROPERTY_GROUP_ELEMENT}, "property");
        
        // At start time the parent is still on top of the stack, because startElement pushes after
        // calling the handler.
        if (this.tagNameStack.peek().equals(PROPERTY_GROUP_ELEMENT)) {
            String name = null;
            Boolean required = false;
    
            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getLocalName(i);
                String attrValue = attrs.getValue(i);
    
                if (attrName.equals("name")) {
                    name = attrValue;
                }
                else if (attrName.equals("required")) {
                    // Boolean.valueOf gives true only for "true", ignoring case; any other text,
                    // such as "yes", gives false.
                    required = Boolean.valueOf(attrValue);
                }
                else {
                    throw new SAXException("Unknown attribute on property element " + attrName);
                }
            }
    
            if (name == null) {
                throw new SAXException("name is a required attribute on property");
            }
    
            PropertyGroupProperty prop = new PropertyGroupProperty(name, required, null);
            
            this.curGroup.addProperty(prop);
            // Kept so that the property-ui and value children of this property can attach to it.
            this.curGroupProp = prop;
        }
        else {
            super.handlePropertyStart(attrs);
        }
    }

    @Override
    protected void handlePropertyEnd() throws SAXException {
        super.handlePropertyEnd();

        // Cleared after the base end handling so that value elements outside a group property fall
        // back to the superclass.
        this.curGroupProp = null;
    }

    @Override
    protected void handlePropertyUIStart(Attributes attrs) throws SAXException {
        checkParentElementType("property", "property-ui");

        // property is now on top, so the entry below it is the element enclosing property; a
        // property-group there means this UI belongs to curGroupProp.
        if (this.tagNameStack.get(this.tagNameStack.size() - 2).equals(PROPERTY_GROUP_ELEMENT)) {
            PropertyGroupPropertyUIType type = null;
            String label = null;
            String description = null;
            String placeholder = null;
            String defaultValue = null;
            Boolean hidden = false;
    
            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getLocalName(i);
                String attrValue = attrs.getValue(i);
    
                if (attrName.equals("label")) {
                    label = attrValue;
                }
                else if (attrName.equals("description")) {
                    // Runs of whitespace collapse to one space, so "Pick\n    a folder" becomes
                    // "Pick a folder".
                    description = attrValue.replaceAll("\\s+", " ");
                }
                else if (attrName.equals("placeholder")) {
                    placeholder = attrValue;
                }
                else if (attrName.equals("default-value")) {
                    defaultValue = attrValue;
                }
                else if (attrName.equals("hidden")) {
                    hidden = Boolean.valueOf(attrValue);
                }
                else if (attrName.equals("type")) {
                    // An unknown constant name makes Enum.valueOf throw IllegalArgumentException
                    // rather than SAXException.
                    type = PropertyGroupPropertyUIType.valueOf(attrValue);
                }
                else {
                    throw new SAXException("Unknown attribute on property-ui : " + attrName);
                }
            }
    
            // The label falls back to the property's name when no label attribute is given.
            if (label == null) {
                label = this.curGroupProp.getName();
            }
    
            if (type == null) {
                throw new SAXException("type is a required attribute on property-ui");
            }
    
            PropertyGroupPropertyUI ui = new PropertyGroupPropertyUI(
                    type, label, description, placeholder, defaultValue, hidden);
            
            this.curGroupProp.setPropertyUI(ui);
    
            this.hasPropUi = true;
        }
        else {
            super.handlePropertyUIStart(attrs);
        }
    }
    
    @Override
    protected void handleValueEnd() throws SAXException {
        // Non-null only inside a group property, because handlePropertyStart sets it only for
        // properties under property-group.
        if (this.curGroupProp != null) {
            // The trimmed text becomes the value, paired with whatever label curAllowedValueLabel
            // holds; both are cleared afterwards so the next value starts empty.
            String val = this.tagText.toString().trim();
            this.curAllowedValueValue = val;
    
            SelectValue value = new SelectValue(this.curAllowedValueLabel, this.curAllowedValueValue);
            
            this.curGroupProp.addAllowedValue(value);
    
            this.curAllowedValueLabel = null;
            this.curAllowedValueValue = null;
        }
        else {
            super.handleValueEnd();
        }
    }
    
    /**
     * name and type are required, specialType and default-name-property are optional, and any
     * other attribute is rejected.
     */
    private void handlePropertyGroupStart(Attributes attrs) throws SAXException {
        checkParentElementType("plugin", PROPERTY_GROUP_ELEMENT);

        String name = null;
        PropertyGroupType type = null;
        UDPluginPropertyGroupSpecialType specType = null;
        String defaultNameProperty = null;

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);

            if (attrName.equals("name")) {
                name = attrValue;
            }
            else if (attrName.equals(TYPE_ELEMENT)) {
                // The attribute matched by TYPE_ELEMENT is "type"; its value must exactly match a
                // PropertyGroupType constant name.
                type = PropertyGroupType.valueOf(attrValue);
            }
            else if (attrName.equals(SPECIAL_TYPE)) {
                specType = UDPluginPropertyGroupSpecialType.valueOf(attrValue);
            }
            else if (attrName.equals(DEFAULT_PROPERTY_NAME_ATTRIBUTE)) {
                defaultNameProperty = attrValue;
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

        // specType stays null when the attribute is absent.
        this.curGroup = new UDPluginPropertyGroup(type, specType);
        this.curGroup.setName(name);
        this.curGroup.setDefaultNameProperty(defaultNameProperty);
    }

    private void handlePropertyGroupEnd() throws SAXException {
        // curGroup is cleared so that each property-group element starts a new group object.
        this.propGroups.add(this.curGroup);
        this.curGroup = null;
    }

    @Override
    protected void handlePluginEnd() throws SAXException {
        // Runs the base plugin end first, then adds the groups in order to the extension that
        // handleHeaderEnd set; the cast requires that extension to be a PluginExtension.
        super.handlePluginEnd();

        PluginExtension ext = (PluginExtension) this.plugin.getExtension();

        for (PluginPropertyGroup propGroup : this.propGroups) {
            ext.addPropertyGroup(propGroup);
        }
    }
    
    protected void handleTypeStart(Attributes attrs) throws SAXException {
        checkParentElementType("step-type", TYPE_ELEMENT);
        // Only one type is allowed per step-type; hasType is set by handleTypeEnd and cleared when
        // the step-type ends.
        if (hasType) {
            throw new SAXException("step-type cannot have more than one type");
        }
    }
    
    protected void handleTypeEnd() throws SAXException {
        // The text is used untrimmed, so it must match a PluginCommandType name exactly.
        String val = tagText.toString();
        PluginCommandType type = PluginCommandType.valueOf(val);
        
        // A new extension carrying only the type replaces the command's extension; the sub-tag and
        // roles are applied to it later in handleStepTypeEnd.
        UDCommandExtension ext = new UDCommandExtension(type, null);
        this.curCommand.setExtension(ext);
        
        hasType = true;
    }
    
    protected void handleRolesStart(Attributes attrs) throws SAXException {
        checkParentElementType("step-type", ROLES_ELEMENT);
        if (hasRoles) {
            throw new SAXException("step-type cannot have more than one roles");
        }
    }

    protected void handleRolesEnd() throws SAXException {
        // Set only when roles closes, so handleStepTypeEnd can require a type whenever roles
        // appeared.
        hasRoles = true;
    }

    protected void handleRoleStart(Attributes attrs) throws SAXException {
        // Only the attribute count is checked here; where role may appear is not checked.
        if (attrs.getLength() != 0) {
            throw new SAXException("role should not have any attributes!");
        }
    }

    protected void handleRoleEnd() throws SAXException {
        String val = tagText.toString();
        
        // The list is created only when needed, so null keeps meaning that no role was read.
        if (curRoleNames == null) {
            curRoleNames = new ArrayList<String>();
        }
        
        curRoleNames.add(val);
    }
    
    protected void handleAllowedParentRolesStart(Attributes attrs) throws SAXException {
        checkParentElementType(PROPERTY_GROUP_ELEMENT, ALLOWED_PARENT_ROLES_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException("allowed-parent-roles should not have any attributes!");
        }
    }
    
    protected void handleAllowedParentRoleStart(Attributes attrs) throws SAXException {
        checkParentElementType(ALLOWED_PARENT_ROLES_ELEMENT, ALLOWED_PARENT_ROLE_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException("allowed-parent-role should not have any attributes!");
        }
        
        // A fresh set and role name for each allowed-parent-role, so nothing carries over from the
        // previous one.
        this.folderNames = new HashSet<String>();
        this.curAllowedRoleName = null;
    }
    
    protected void handleAllowedParentRoleEnd() throws SAXException {
        if (curAllowedRoleName == null) {
            throw new SAXException("Missing required child element of allowed-parent-role : allowed-role-name");
        }
        
        // addAllowedParentRole copies the names into the group's own set, so clearing folderNames
        // below leaves the group intact; repeating a role name merges its folders, and a role with
        // no folder-name children gets an empty set.
        this.curGroup.addAllowedParentRole(curAllowedRoleName, this.folderNames);
        
        this.folderNames = null;
        this.curAllowedRoleName = null;
    } 
    
    protected void handleAllowedRoleNameEnd() throws SAXException {
        // If several allowed-role-name elements appear, the last text wins; it is stored
        // untrimmed.
        this.curAllowedRoleName = tagText.toString();
    }
    
    protected void handleAllowedRoleNameStart(Attributes attrs) throws SAXException {
        checkParentElementType(ALLOWED_PARENT_ROLE_ELEMENT, ALLOWED_ROLE_NAME_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException("allowed-role-name should not have any attributes!");
        }
    }
    
    protected void handleFolderNameStart(Attributes attrs) throws SAXException {
        checkParentElementType(ALLOWED_PARENT_ROLE_ELEMENT, FOLDER_NAME_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException("folder-name should not have any attributes!");
        }
    }
    
    protected void handleFolderNameEnd() throws SAXException {
        // The parent check ties folder-name to an open allowed-parent-role, whose start created
        // folderNames.
        this.folderNames.add(tagText.toString());
    }
    
    protected void handleDefaultChildFoldersStart(Attributes attrs) throws SAXException {
        checkParentElementType(PROPERTY_GROUP_ELEMENT, DEFAULT_CHILD_FOLDERS_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException("default-child-folders should not have any attributes!");
        }
    }
    
    protected void handleDefaultChildFolderStart(Attributes attrs) throws SAXException {
        checkParentElementType(DEFAULT_CHILD_FOLDERS_ELEMENT, DEFAULT_CHILD_FOLDER_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException("default-child-folder should not have any attributes!");
        }
    }
    
    protected void handleDefaultChildFolderEnd() throws SAXException {
        String val = tagText.toString();
        // The group's set drops duplicate folder names.
        this.curGroup.addDefaultChildFolder(val);
    }
    
    protected void handleSubTagStart(Attributes attrs) throws SAXException {
        checkParentElementType("step-type", SUB_TAG_ELEMENT);
        if (hasSubTag) {
            throw new SAXException("step-type cannot have more than one sub-tag");
        }
        if (attrs.getLength() != 0) {
            throw new SAXException("sub-tag should not have any attributes!");
        }
    }

    protected void handleSubTagEnd() throws SAXException {
        // The text is trimmed. If type came first, the extension already exists and takes the
        // sub-tag now; otherwise subTag holds it. For sub-tag x followed by type T, there is no
        // extension when sub-tag ends, type's end creates one, and step-type's end sets x on it.
        String val = tagText.toString().trim();
        if (curCommand.getExtension() != null) {
            ((UDCommandExtension) curCommand.getExtension()).setSubTag(val);
        }
        
        subTag = val;
        hasSubTag = true;
    }

    
    @Override
    protected void handleDescriptionEnd() throws SAXException {
        // The second entry from the top is the element enclosing description; only descriptions
        // inside property-group go to curGroup, untrimmed.
        String grandParentElementName = (String) this.tagNameStack.get(this.tagNameStack.size() - 2);
        if (grandParentElementName.equals(PROPERTY_GROUP_ELEMENT)) {
            String val = this.tagText.toString();
            
            this.curGroup.setDescription(val);
        }
        else {
            super.handleDescriptionEnd();
        }
    }
    
    @Override
    protected void handleStepTypeEnd() throws SAXException {
        // roles needs a type, while a step-type with only a type, or with neither, passes.
        if (hasRoles && !hasType) {
            throw new SAXException("step-type cannot have a roles without a type");
        }
        
        UDCommandExtension ext = (UDCommandExtension) this.curCommand.getExtension();
        // Without a type, an empty extension is made only when there is a sub-tag or a role to
        // hold; with neither, the command's extension stays null.
        if (ext == null && ((subTag != null) || (curRoleNames != null))) {
            ext = new UDCommandExtension(null, null);
            this.curCommand.setExtension(ext);
        }
        
        if (subTag != null) {
            ext.setSubTag(subTag);
        }
        
        if (curRoleNames != null) {
            for (String roleName : curRoleNames) {
                ext.addRoleName(roleName);
            }
        }
        
        // All per-step state is reset before the base handling so that the next step-type can
        // again take one type, one roles element and one sub-tag.
        hasRoles = false;
        hasType = false;
        hasSubTag = false;
        curRoleNames = null;
        subTag = null;
        super.handleStepTypeEnd();
    }
    
    protected void handlePluginTypeStart(Attributes attrs) throws SAXException {
        // Only the parent is checked; attributes on plugin-type are not rejected.
        checkParentElementType("header", PLUGIN_TYPE_ELEMENT);
    }

    protected void handlePluginTypeEnd() throws SAXException {
        String val = tagText.toString().trim();
        try {
            // A name that is not a PluginType constant is reported as a SAXException that names
            // the value.
            this.pluginType = PluginType.valueOf(val);
        } catch (Exception e) {
            throw new SAXException(val + " is not a valid plugin type");
        }
    }

}
