/*
 * Parses a plugin descriptor XML document with SAX, adding property groups, step-type roles and
 * sub-tags, allowed-parent-role rules and plugin dependencies to a base handler. startElement and
 * endElement send each recognised element name to a start or end handler and pass every other
 * element to the base class. Text collects in tagText, and the open element names sit in
 * tagNameStack. Start handlers run before the name is pushed, so inside them the stack top is the
 * parent element. End handlers run before the pop, so the closing element is still on top.
 * Per-element state lives in cur* fields and flags that later end handlers read and reset, and the
 * collected groups and dependencies are attached to the plugin's extension when header and plugin
 * close.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.PluginDependency;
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

/**
 * propGroups and deps are never cleared, so a handler instance carries them into any later parse
 * it is used for.
 */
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
    public static final String ALLOWED_NAMES_ELEMENT = "allowed-names";
    public static final String ALLOWED_NAME_ELEMENT = "allowed-name";
    public static final String DEPENDENCIES_ELEMENT = "dependencies";
    public static final String DEPENDENCY_ELEMENT = "dependency";
    public static final String DEPENDENCY_ID_ATTRIBUTE = "plugin-id";
    public static final String DEPENDENCY_MIN_VERSION_ATTRIBUTE = "min-version";

    /**
     * Property currently being read inside a property-group. It is set only on that path and
     * cleared at every property end, which is how handleValueEnd decides whether a value belongs
     * to a group property.
     */
    PropertyGroupProperty curGroupProp = null;
    /**
     * Group being built between property-group start and end; the group child handlers dereference
     * it, so they only work while a group is open.
     */
    UDPluginPropertyGroup curGroup = null;
    /**
     * Finished groups in document order, added to the extension in handlePluginEnd.
     */
    List<PluginPropertyGroup> propGroups = new ArrayList<PluginPropertyGroup>();
    /**
     * Dependencies read under header; as a HashSet it merges entries that PluginDependency's
     * equals and hashCode treat as equal.
     */
    Set<PluginDependency> deps = new HashSet<PluginDependency>();
    boolean groupHasProp = false;
    /**
     * Role names of the current step-type, created on the first role and set back to null in
     * handleStepTypeEnd; null means no role was seen.
     */
    protected List<String> curRoleNames;
    /**
     * folder-name values for the allowed-parent-role being read; a new set is made at each
     * allowed-parent-role start.
     */
    protected Set<String> folderNames;
    protected String curAllowedRoleName = null;
    protected Set<String> curAllowedResourceNames = null;

    /**
     * Per-step-type flags that reject a second type, roles or sub-tag element; handleStepTypeEnd
     * resets each of them.
     */
    boolean hasType = false;
    boolean hasRoles = false;
    /**
     * sub-tag text is kept until step-type end, so it still reaches the extension when a later
     * type element replaces that extension.
     */
    String subTag = null;
    boolean hasSubTag = false;
    /**
     * Stays null unless plugin-type is read; null or any value other than Source gives an
     * Automation extension in handleHeaderEnd.
     */
    PluginType pluginType;

    /**
     * Each branch calls its handler before pushing, so the parent checks in the handlers see the
     * parent on top. tagText is renewed so text from an earlier element never reaches this
     * element's end handler.
     */
    @Override
    public void startElement(String ns, String localName, String qName,
            Attributes attrs) throws SAXException {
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
        else if (localName.equals(ROLE_ELEMENT)) {
            handleRoleStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(ROLES_ELEMENT)) {
            handleRolesStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(PLUGIN_TYPE_ELEMENT)) {
            handlePluginTypeStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(SUB_TAG_ELEMENT)) {
            handleSubTagStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(ALLOWED_PARENT_ROLES_ELEMENT)) {
            handleAllowedParentRolesStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(ALLOWED_PARENT_ROLE_ELEMENT)) {
            handleAllowedParentRoleStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(ALLOWED_ROLE_NAME_ELEMENT)) {
            handleAllowedRoleNameStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(DEFAULT_CHILD_FOLDERS_ELEMENT)) {
            handleDefaultChildFoldersStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(DEFAULT_CHILD_FOLDER_ELEMENT)) {
            handleDefaultChildFolderStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(ALLOWED_NAMES_ELEMENT)) {
            handleAllowedNamesStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(ALLOWED_NAME_ELEMENT)) {
            handleAllowedNameStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
       else if (localName.equals(FOLDER_NAME_ELEMENT)) {
            handleFolderNameStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(DEPENDENCIES_ELEMENT)) {
            handleDependenciesStart(attrs);
            tagNameStack.push(localName);
        } 
        else if (localName.equals(DEPENDENCY_ELEMENT)) {
            handleDependencyStart(attrs);
            tagNameStack.push(localName);
        }
        else {
            super.startElement(ns, localName, qName, attrs);
        }
    }

    /**
     * Handlers run before the pop so they still see the closing element on the stack and its
     * gathered tagText. allowed-parent-roles, default-child-folders and allowed-names have no
     * branch here and close through super.endElement.
     */
    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        if (localName.equals(PROPERTY_GROUP_ELEMENT)) {
            handlePropertyGroupEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(TYPE_ELEMENT)) {
            handleTypeEnd();
            tagNameStack.pop();
        }
        else if (localName.equals("description")) {
            handleDescriptionEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(ROLE_ELEMENT)) {
            handleRoleEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(ROLES_ELEMENT)) {
            handleRolesEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(PLUGIN_TYPE_ELEMENT)) {
            handlePluginTypeEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(SUB_TAG_ELEMENT)) {
            handleSubTagEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(ALLOWED_PARENT_ROLE_ELEMENT)) {
            handleAllowedParentRoleEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(ALLOWED_ROLE_NAME_ELEMENT)) {
            handleAllowedRoleNameEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(DEFAULT_CHILD_FOLDER_ELEMENT)) {
            handleDefaultChildFolderEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(ALLOWED_NAME_ELEMENT)) {
            handleAllowedNameEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(FOLDER_NAME_ELEMENT)) {
            handleFolderNameEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(DEPENDENCIES_ELEMENT)) {
            handleDependenciesEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(DEPENDENCY_ELEMENT)) {
            handleDependencyEnd();
            tagNameStack.pop();
        }
        else {
            super.endElement(ns, localName, qName);
        }
    }
    
    /**
     * Accepts dependencies only under header and with no attributes at all.
     */
    protected void handleDependenciesStart(Attributes atts) throws SAXException {
        checkParentElementType(new String[]{"header"}, DEPENDENCIES_ELEMENT);
        if (atts.getLength() > 0) {
            throw new SAXException("dependencies should have no attributes");
        }
    }
    
    protected void handleDependenciesEnd() throws SAXException {
        // do nothing
    }
    
    /**
     * Example: plugin-id="x" min-version="3" adds a dependency with id x and version 3, while
     * min-version="3.1" fails the parse. A missing attribute leaves that field null.
     */
    protected void handleDependencyStart(Attributes attrs) throws SAXException {
        checkParentElementType(new String[]{DEPENDENCIES_ELEMENT}, DEPENDENCY_ELEMENT);
        String id = null;
        Integer minVersion = null;
        for(int i = 0; i < attrs.getLength(); i++){
            String locName = attrs.getLocalName(i);
            if (locName.equals(DEPENDENCY_ID_ATTRIBUTE)) {
                id = attrs.getValue(i);
            } 
            else if (locName.equals(DEPENDENCY_MIN_VERSION_ATTRIBUTE)) {
                try {
                    minVersion = Integer.parseInt(attrs.getValue(i));
                } 
                catch (NumberFormatException e) {
                    throw new SAXException("min-version attribute on dependency is not a valid Integer.");
                }
            }
            else {
                // Any attribute other than plugin-id or min-version rejects the document.
                throw new SAXException("Attribute " + locName + " not valide for element " + DEPENDENCY_ELEMENT);
            }
        }
        deps.add(new PluginDependency(id, minVersion));
    }
    
    protected void handleDependencyEnd() throws SAXException {
        // do nothing
    }

    /**
     * plugin-type is a child of header, so pluginType has been read by now and picks the extension
     * kind. Dependencies are copied in, and the extension is set on plugin once the base header
     * handling has run.
     */
    @Override
    protected void handleHeaderEnd() throws SAXException {
        PluginExtension ext = null;
        if (PluginType.Source.equals(pluginType)) {
            ext = new PluginExtension(PluginType.Source);
        }
        else {
            ext = new PluginExtension(PluginType.Automation);
        }
        for (PluginDependency dep : deps) {
            ext.addPluginDependency(dep);
        }
        super.handleHeaderEnd();
        plugin.setExtension(ext);
    }

    /**
     * The stack top during a start is the parent, so a property directly inside a property-group
     * becomes a group property. Any other property uses the base handling.
     */
    @Override
    protected void handlePropertyStart(Attributes attrs) throws SAXException {
        checkParentElementType(new String[] {"properties",
                PROPERTY_GROUP_ELEMENT}, "property");

        if (tagNameStack.peek().equals(PROPERTY_GROUP_ELEMENT)) {
            String name = null;
            // required defaults to false; Boolean.valueOf returns true only for "true" in any
            // case, so "yes" reads as false.
            Boolean required = false;

            for(int i = 0; i < attrs.getLength(); i++){
                String attrName = attrs.getLocalName(i);
                String attrValue = attrs.getValue(i);
                if (attrName.equals("name")) {
                    name = attrValue;
                }
                else if (attrName.equals("required")) {
                    required = Boolean.valueOf(attrValue);
                }
                else {
                    throw new SAXException("Unknown attribute on property element " + attrName);
                }

            }

            // validate props
            if (name == null) {
                throw new SAXException("name is a required attribute on property");
            }

            PropertyGroupProperty prop =
                    new PropertyGroupProperty(name, required, null);
            // curGroup is non-null here because the parent is an open property-group.
            curGroup.addProperty(prop);
            // Kept so the nested property-ui and value elements attach to this property.
            curGroupProp = prop;

        }
        else {
            super.handlePropertyStart(attrs);
        }
    }

    /**
     * Cleared after the base handling for every property, so a later value outside a group falls
     * through to super.handleValueEnd.
     */
    @Override
    protected void handlePropertyEnd() throws SAXException {
        super.handlePropertyEnd();
        curGroupProp = null;
    }

    /**
     * The property is on top of the stack, so index size-2 is the element that holds it; a
     * property-group there selects the group path.
     */
    @Override
    protected void handlePropertyUIStart(Attributes attrs) throws SAXException {
        checkParentElementType("property", "property-ui");
        if (tagNameStack.get(tagNameStack.size() - 2).equals(
                PROPERTY_GROUP_ELEMENT)) {
            PropertyGroupPropertyUIType type = null;
            String label = null;
            String description = null;
            String placeholder = null;
            String defaultValue = null;
            Boolean hidden = false;

            for(int i = 0; i < attrs.getLength(); i++){
                String attrName = attrs.getLocalName(i);
                String attrValue = attrs.getValue(i);
                if (attrName.equals("label")) {
                    label = attrValue;
                }
                else if (attrName.equals("description")) {
                    // Runs of whitespace collapse to one space, so "Pick\n   one" becomes "Pick
                    // one".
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
                    // An unknown type name makes valueOf throw IllegalArgumentException rather
                    // than a SAXException.
                    type = PropertyGroupPropertyUIType.valueOf(attrValue);
                }
                else {
                    throw new SAXException("Unknown attribute on property-ui : " + attrName);
                }
            }

            // validate ui
            if (label == null) {
                label = curGroupProp.getName();
            }
            if (type == null) {
                throw new SAXException("type is a required attribute on property-ui");
            }

            PropertyGroupPropertyUI ui = new PropertyGroupPropertyUI(type, label,
                    description, placeholder, defaultValue, hidden);
            curGroupProp.setPropertyUI(ui);
            hasPropUi = true;
        }
        else {
            super.handlePropertyUIStart(attrs);
        }

    }

    /**
     * A non-null curGroupProp means the value sits under a group property. The trimmed text is
     * paired with curAllowedValueLabel as a SelectValue, and both fields are reset so the next
     * value starts empty.
     */
    @Override
    protected void handleValueEnd() throws SAXException {
        if (curGroupProp != null) {
            String val = tagText.toString().trim();
            curAllowedValueValue = val;

            SelectValue value = new SelectValue(curAllowedValueLabel, curAllowedValueValue);
            curGroupProp.addAllowedValue(value);

            curAllowedValueLabel = null;
            curAllowedValueValue  = null;
        }
        else {
            super.handleValueEnd();
        }
    }

    /**
     * Only name and type are required; specialType and default-name-property may be absent and
     * stay null. An unknown enum name in type or specialType makes valueOf throw
     * IllegalArgumentException.
     */
    private void handlePropertyGroupStart(Attributes attrs) throws SAXException {
        checkParentElementType("plugin", PROPERTY_GROUP_ELEMENT);
        String name = null;
        PropertyGroupType type = null;
        UDPluginPropertyGroupSpecialType specType = null;
        String defaultNameProperty = null;

        //parse attributes
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);

            if (attrName.equals("name")) {
                name = attrValue;
            }
            else if (attrName.equals("type")) {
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

        // verify
        if (name == null) {
            throw new SAXException("Attribute name is required on property-group");
        }
        if (type == null) {
            throw new SAXException("Attribute type is required on property-group");
        }

        // The group is created at start so child elements can add to it before it closes.
        curGroup = new UDPluginPropertyGroup(type, specType);
        curGroup.setName(name);
        curGroup.setDefaultNameProperty(defaultNameProperty);

    }

    /**
     * Hands the group to propGroups and clears curGroup, so no group is open after this.
     */
    private void handlePropertyGroupEnd() throws SAXException {
        propGroups.add(curGroup);
        curGroup = null;
    }

    /**
     * Base handling runs first, and then the groups are added. The cast relies on handleHeaderEnd
     * having set a PluginExtension on plugin.
     */
    @Override
    protected void handlePluginEnd() throws SAXException {
        super.handlePluginEnd();
        PluginExtension ext = (PluginExtension) plugin.getExtension();
        for (PluginPropertyGroup propGroup : propGroups) {
            ext.addPropertyGroup(propGroup);
        }
    }

    /**
     * Only one type per step-type.
     */
    protected void handleTypeStart(Attributes attrs) throws SAXException {
        checkParentElementType("step-type", TYPE_ELEMENT);
        if (hasType) {
            throw new SAXException("step-type cannot have more than one type");
        }
    }

    /**
     * The text is not trimmed, so it must equal an enum constant name exactly; any surrounding
     * whitespace makes valueOf throw IllegalArgumentException.
     */
    protected void handleTypeEnd() throws SAXException {
        String val = tagText.toString();

        // validate type
        PluginCommandType type = PluginCommandType.valueOf(val);

        // Replaces any extension the command already had; a sub-tag read earlier is set again from
        // subTag at step-type end.
        UDCommandExtension ext = new UDCommandExtension(type, null);
        curCommand.setExtension(ext);

        hasType = true;
    }

    /**
     * roles must sit under step-type, and only one is allowed per step-type.
     */
    protected void handleRolesStart(Attributes attrs) throws SAXException {
        checkParentElementType("step-type", ROLES_ELEMENT);
        if (hasRoles) {
            throw new SAXException("step-type cannot have more than one roles");
        }
    }

    /**
     * Marks roles as seen so a second roles is rejected and step-type end can demand a type.
     */
    protected void handleRolesEnd() throws SAXException {
        hasRoles = true;
    }

    /**
     * role has no parent check, only the no-attribute rule.
     */
    protected void handleRoleStart(Attributes attrs) throws SAXException {
        if (attrs.getLength() != 0) {
            throw new SAXException("role should not have any attributes!");
        }
    }

    /**
     * Adds the raw, untrimmed text, creating the list on the first role.
     */
    protected void handleRoleEnd() throws SAXException {
        String val = tagText.toString();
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

    /**
     * Each allowed-parent-role starts with an empty folder set and no role name.
     */
    protected void handleAllowedParentRoleStart(Attributes attrs) throws SAXException {
        checkParentElementType(ALLOWED_PARENT_ROLES_ELEMENT, ALLOWED_PARENT_ROLE_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException("allowed-parent-role should not have any attributes!");
        }
        folderNames = new HashSet<String>();
        curAllowedRoleName = null;
    }

    /**
     * allowed-role-name is required. curAllowedResourceNames changes only when allowed-names
     * starts or after this end, so a role without allowed-names passes null if it is the first
     * such role and an empty set otherwise.
     */
    protected void handleAllowedParentRoleEnd() throws SAXException {
        if (curAllowedRoleName == null) {
            throw new SAXException(
                    "Missing required child element of allowed-parent-role : allowed-role-name");
        }

        curGroup.addAllowedParentRole(curAllowedRoleName, folderNames, curAllowedResourceNames);

        // folderNames is replaced, not cleared, so later folder-name elements never touch the set
        // just passed to the group.
        folderNames = null;
        curAllowedRoleName = null;
        curAllowedResourceNames = new HashSet<String>();
    }

    /**
     * Untrimmed text; a second allowed-role-name in the same role overwrites the first.
     */
    protected void handleAllowedRoleNameEnd() throws SAXException {
        curAllowedRoleName = tagText.toString();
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

    /**
     * folderNames was created at allowed-parent-role start. It is a set, so a repeated folder name
     * is stored once.
     */
    protected void handleFolderNameEnd() throws SAXException {
        folderNames.add(tagText.toString());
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

    /**
     * Adds the untrimmed text to the open group.
     */
    protected void handleDefaultChildFolderEnd() throws SAXException {
        String val = tagText.toString();
        curGroup.addDefaultChildFolder(val);
    }

    protected void handleAllowedNamesStart(Attributes attrs) throws SAXException {
        checkParentElementType(ALLOWED_PARENT_ROLE_ELEMENT, ALLOWED_NAMES_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException("allowed-names should not have any attributes!");
        }
        // Each allowed-names element starts a new set, so names from an earlier role are not
        // carried over.
        curAllowedResourceNames = new HashSet<String>();
    }

    protected void handleAllowedNameStart(Attributes attrs) throws SAXException {
        checkParentElementType(ALLOWED_NAMES_ELEMENT, ALLOWED_NAME_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException("allowed-name should not have any attributes!");
        }
    }

    /**
     * Adds the untrimmed text to the set made at allowed-names start.
     */
    protected void handleAllowedNameEnd() throws SAXException {
        String val = tagText.toString();
        curAllowedResourceNames.add(val);
    }

    /**
     * Only one sub-tag per step-type, with no attributes.
     */
    protected void handleSubTagStart(Attributes attrs) throws SAXException {
        checkParentElementType("step-type", SUB_TAG_ELEMENT);
        if (hasSubTag) {
            throw new SAXException("step-type cannot have more than one sub-tag");
        }
        if (attrs.getLength() != 0) {
            throw new SAXException("sub-tag should not have any attributes!");
        }
    }

    /**
     * The text is trimmed. It applies at once if a type already created the extension, and it is
     * also kept in subTag for step-type end.
     */
    protected void handleSubTagEnd() throws SAXException {
        String val = tagText.toString().trim();
        if (curCommand.getExtension() != null) {
            ((UDCommandExtension) curCommand.getExtension()).setSubTag(val);
        }
        subTag = val;
        hasSubTag = true;
    }

    /**
     * This runs before the pop, so description is on top and index size-2 is its enclosing
     * element. Under a property-group, the untrimmed text becomes the group description.
     */
    @Override
    protected void handleDescriptionEnd() throws SAXException {
        String grandParentElementName = tagNameStack.get(tagNameStack.size() - 2);

        if (grandParentElementName.equals(PROPERTY_GROUP_ELEMENT)) {
            String val = tagText.toString();
            curGroup.setDescription(val);
        }
        else {
            super.handleDescriptionEnd();
        }
    }

    /**
     * roles without type is rejected. An extension is created when sub-tag or roles exist but no
     * type made one. The per-step state is reset before super runs, so the next step-type starts
     * clean.
     */
    @Override
    protected void handleStepTypeEnd() throws SAXException {
        if (hasRoles && !hasType) {
            throw new SAXException("step-type cannot have a roles without a type");
        }

        UDCommandExtension ext = (UDCommandExtension) curCommand.getExtension();
        // With no type, ext stays null when there is neither a sub-tag nor roles, and both null
        // checks below then skip it.
        if (ext == null && (subTag != null || curRoleNames != null)) {
            ext = new UDCommandExtension(null, null);
            curCommand.setExtension(ext);
        }
        if (subTag != null) {
            ext.setSubTag(subTag);
        }
        if (curRoleNames != null) {
            for (String roleName : curRoleNames) {
                ext.addRoleName(roleName);
            }
        }

        hasRoles = false;
        hasType = false;
        curRoleNames = null;
        subTag = null;
        hasSubTag = false;

        super.handleStepTypeEnd();
    }

    protected void handlePluginTypeStart(Attributes attrs) throws SAXException {
        checkParentElementType("header", PLUGIN_TYPE_ELEMENT);
    }

    /**
     * The text is trimmed, and any failure from valueOf becomes a SAXException naming the rejected
     * value.
     */
    protected void handlePluginTypeEnd() throws SAXException {
        String val = tagText.toString().trim();
        try {
            pluginType = PluginType.valueOf(val);
        }
        catch (Exception e) {
            throw new SAXException(val + " is not a valid plugin type");
        }
    }
}
