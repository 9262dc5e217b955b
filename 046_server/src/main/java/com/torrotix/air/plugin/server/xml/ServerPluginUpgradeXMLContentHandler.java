/*
 * Builds a PluginUpgrade from a plugin upgrade XML document as a SAX parser streams it.
 * startElement and endElement dispatch on each element's local name to a start handler and an end
 * handler, and any other name aborts the parse. startElement pushes the name only after its
 * handler runs, so during every start handler the top of tagNameStack is the parent, which is what
 * the parent checks rely on. Start handlers validate attributes and build upgrade objects into the
 * cur* fields or the pending lists; end handlers attach those objects to the enclosing object and
 * reset the fields. getPluginUpgrade gives the result once parsing has finished.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginIdUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.PropertyGroupUpgrade;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServerPluginUpgradeXMLContentHandler extends DefaultHandler {

    public static final String PLUGIN_UPGRADE_ELEMENT = "plugin-upgrade";

    public static final String MIGRATE_ELEMENT = "migrate";

    public static final String MIGRATE_COMMAND_ELEMENT = "migrate-command";

    public static final String MIGRATE_PROPERTIES_ELEMENT = "migrate-properties";

    public static final String MIGRATE_PROPERTY_ELEMENT = "migrate-property";

    public static final String MIGRATE_PROPERTY_GROUP_ELEMENT = "migrate-property-group";

    public static final String REMOVE_COMMAND_ELEMENT = "remove-command";

    public static final String REMOVE_PROPERTY_GROUP_ELEMENT = "remove-property-group";

    public static final String REMOVE_PROPERTIES_ELEMENT = "remove-properties";

    public static final String REMOVE_PROPERTY_ELEMENT = "remove-property";

    public static final String MIGRATE_PLUGIN_ID_ELEMENT = "migrate-id";

    public static final String NEW_ATTRIBUTE = "new";

    public static final String TO_VERSION_ATTRIBUTE = "to-version";

    public static final String NAME_ATTRIBUTE = "name";

    public static final String TYPE_ATTRIBUTE = "type";

    public static final String OLD_ATTRIBUTE = "old";

    public static final String DEFAULT_ATTRIBUTE = "default";

    /**
     * Names of the currently open elements with the root at the bottom; a name is pushed after its
     * start handler and popped after its end handler.
     */
    protected Stack<String> tagNameStack = new Stack<String>();

    /**
     * Created when the root element starts, so it stays null if the parse fails before that.
     */
    protected PluginUpgrade pluginUpgrade = null;

    /**
     * Migration of the open migrate element; command, group, removal and id changes are added to
     * it, and it is null between migrate elements.
     */
    protected PluginVersionMigration curPluginVersionMigration = null;

    protected CommandUpgrade curCommandUpgrade = null;

    protected PropertyGroupUpgrade curPropertyGroupUpgrade = null;

    protected PropertyUpgrade curPropertyUpgrade = null;

    // these properties that are in the removedPropertyNames list are the removed property names for groups as well.
    protected List<String> removedPropertyNames = new ArrayList<String>();

    /**
     * Entries of the open migrate-properties block, moved to the command or group upgrade and then
     * cleared when that block ends.
     */
    protected List<PropertyUpgrade> propertyUpgrades = new ArrayList<PropertyUpgrade>();

    /**
     * Finished migrations in document order, handed to pluginUpgrade when the root element ends.
     */
    protected List<PluginVersionMigration> migrations = new ArrayList<PluginVersionMigration>();

    protected Long version = null;

    /**
     * name, type, old and defaultValue are scratch values shared by several element kinds, and
     * each start handler overwrites the ones it reads.
     */
    protected String name = null;

    protected String type = null;

    protected String old = null;

    protected String defaultValue = null;

    /**
     * Set while a migrate-command is open, so property blocks inside it are routed to
     * curCommandUpgrade.
     */
    protected boolean upgradingCommand = false;

    /**
     * The matching routing flag for an open migrate-property-group.
     */
    protected boolean upgradingGroup = false;

    protected String oldPluginId = null;

    protected String newPluginId = null;

    protected PluginIdUpgrade curPluginIdUpgrade = null;

    /**
     * Temporary StringBuilder used to collect the text inside of an xml
     * element. Reset to a new instance at the end of {@link #startElement} and
     * {@link #endElement}.
     */
    protected StringBuilder tagText = new StringBuilder();

    @Override
    public void startElement(String ns, String localName, String qName, Attributes attrs) throws SAXException {
        // Matching uses localName, so the parser has to report local names, as a namespace-aware
        // parser does; an unknown name raises SAXException before anything is pushed.
        if (localName.equals(PLUGIN_UPGRADE_ELEMENT)) {
            handlePluginStart(attrs);
        }
        else if (localName.equals(MIGRATE_ELEMENT)) {
            handleMigrateVersionStart(attrs);
        }
        else if (localName.equals(MIGRATE_COMMAND_ELEMENT)) {
            handleMigrateCommandStart(attrs);
        }
        else if (localName.equals(MIGRATE_PROPERTY_GROUP_ELEMENT)) {
            handleMigratePropertyGroupStart(attrs);
        }
        else if (localName.equals(MIGRATE_PROPERTIES_ELEMENT)) {
            handleMigratePropertiesStart(attrs);
        }
        else if (localName.equals(MIGRATE_PROPERTY_ELEMENT)) {
            handleMigratePropertyStart(attrs);
        }
        else if (localName.equals(REMOVE_COMMAND_ELEMENT)) {
            handleRemoveCommandStart(attrs);
        }
        else if (localName.equals(REMOVE_PROPERTY_GROUP_ELEMENT)) {
            handleRemovePropertyGroupStart(attrs);
        }
        else if (localName.equals(REMOVE_PROPERTIES_ELEMENT)) {
            handleRemovePropertiesStart(attrs);
        }
        else if (localName.equals(REMOVE_PROPERTY_ELEMENT)) {
            handleRemovePropertyStart(attrs);
        }
        else if (localName.equals(MIGRATE_PLUGIN_ID_ELEMENT)) {
            handleMigratePluginIdStart(attrs);
        }
        else {
            throw new SAXException("Unknown Element: " + localName);
        }

        // Pushing after the handler keeps the parent on top while the handler runs its parent
        // check.
        tagNameStack.push(localName);
        tagText = new StringBuilder();
    }

    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        if (localName.equals(PLUGIN_UPGRADE_ELEMENT)) {
            handlePluginEnd();
        }
        else if (localName.equals(MIGRATE_ELEMENT)) {
            handleMigrateVersionEnd();
        }
        else if (localName.equals(MIGRATE_COMMAND_ELEMENT)) {
            handleMigrateCommandEnd();
        }
        else if (localName.equals(MIGRATE_PROPERTY_GROUP_ELEMENT)) {
            handleMigratePropertyGroupEnd();
        }
        else if (localName.equals(REMOVE_COMMAND_ELEMENT)) {
            handleRemoveCommandEnd();
        }
        else if (localName.equals(REMOVE_PROPERTY_GROUP_ELEMENT)) {
            handleRemovePropertyGroupEnd();
        }
        else if (localName.equals(MIGRATE_PROPERTIES_ELEMENT)) {
            handleMigratePropertiesEnd();
        }
        else if (localName.equals(MIGRATE_PROPERTY_ELEMENT)) {
            handleMigratePropertyEnd();
        }
        else if (localName.equals(REMOVE_PROPERTIES_ELEMENT)) {
            handleRemovePropertiesEnd();
        }
        else if (localName.equals(REMOVE_PROPERTY_ELEMENT)) {
            handleRemovePropertyEnd();
        }
        else if (localName.equals(MIGRATE_PLUGIN_ID_ELEMENT)) {
            handleMigratePluginIdEnd();
        }
        else {
            throw new SAXException("Unknown Element: " + localName);
        }

        // Popped after the handler, so end handlers still see the current element on top.
        tagNameStack.pop();
        tagText = new StringBuilder();
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // A SAX parser may split one text run across several calls, so each chunk is appended
        // instead of replacing the text.
        tagText.append(chars, start, length);
    }

    protected void handlePluginStart(Attributes attrs) throws SAXException {
        // An empty stack means no element is open yet, which is how the root position is checked;
        // a nested plugin-upgrade is rejected.
        if (!tagNameStack.isEmpty()) {
            throw new SAXException("element plugin has to be the root element!");
        }

        if (attrs.getLength() != 0) {
            throw new SAXException("plugin should not have any attributes on it.");
        }

        pluginUpgrade = new PluginUpgrade();
    }

    protected void handlePluginEnd() throws SAXException {
        // Migrations are added in document order, and the list is then cleared.
        for (PluginVersionMigration migration : migrations) {
            pluginUpgrade.addPluginVersionMigration(migration);
        }

        migrations.clear();
    }

    protected void handleMigrateVersionStart(Attributes attrs) throws SAXException {
        checkParentElementType(PLUGIN_UPGRADE_ELEMENT, MIGRATE_ELEMENT);

        String versionStr = attrs.getValue(TO_VERSION_ATTRIBUTE);

        // A missing or empty to-version gets its own message before any number parsing.
        if (StringUtil.isEmpty(versionStr)) {
            throw new SAXException("\"" + TO_VERSION_ATTRIBUTE + "\" attribute must be given for a \""
                    + MIGRATE_ELEMENT + "\" element");
        }

        try {
            // Long.valueOf throws NumberFormatException for text such as "abc" or "1.5", and the
            // negative check throws the same exception, so both land in the single SAXException
            // below; "7" yields 7, and 0 passes.
            version = Long.valueOf(attrs.getValue(TO_VERSION_ATTRIBUTE));
            if (version < 0 || version == null) {
                throw new NumberFormatException();
            }
        }
        catch (NumberFormatException e) {
            throw new SAXException("\"" + TO_VERSION_ATTRIBUTE + "\" attribute value must be a positive integer.");
        }

        // Later child handlers add their changes to this migration until the migrate element ends.
        curPluginVersionMigration = new PluginVersionMigration(version);
    }

    protected void handleMigrateVersionEnd() throws SAXException {
        migrations.add(curPluginVersionMigration);

        version = null;
        curPluginVersionMigration = null;
    }

    protected void handleMigrateCommandStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_ELEMENT, MIGRATE_COMMAND_ELEMENT);

        name = attrs.getValue(NAME_ATTRIBUTE);
        old = attrs.getValue(OLD_ATTRIBUTE);

        // Only name is required; old may be absent and then reaches CommandUpgrade as null.
        if (StringUtil.isEmpty(name)) {
            throw new SAXException("The \"" + NAME_ATTRIBUTE + "\" attribute is required");
        }

        curCommandUpgrade = new CommandUpgrade(name, old);
        // Marks property blocks opened inside this element as belonging to the command.
        upgradingCommand = true;
    }

    protected void handleMigrateCommandEnd() throws SAXException {
        curPluginVersionMigration.addCommandUpgrade(curCommandUpgrade);
        curCommandUpgrade = null;
        name = null;
        old = null;
        upgradingCommand = false;
    }

    protected void handleRemoveCommandStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_ELEMENT, REMOVE_COMMAND_ELEMENT);

        name = attrs.getValue(NAME_ATTRIBUTE);

        if (StringUtil.isEmpty(name)) {
            throw new SAXException("The \"" + NAME_ATTRIBUTE + "\" attribute is required");
        }

        // The removal is recorded when the element starts, and the end handler only clears name.
        curPluginVersionMigration.addRemovedCommand(name);
    }

    protected void handleRemoveCommandEnd() throws SAXException {
        name = null;
    }

    protected void handleMigratePropertyGroupStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_ELEMENT, MIGRATE_PROPERTY_GROUP_ELEMENT);

        name = attrs.getValue(NAME_ATTRIBUTE);
        old = attrs.getValue(OLD_ATTRIBUTE);
        type = attrs.getValue(TYPE_ATTRIBUTE);

        // Only name is required; old and type may be null here, unlike remove-property-group,
        // which requires type.
        if (StringUtil.isEmpty(name)) {
            throw new SAXException("The \"" + NAME_ATTRIBUTE + "\" attribute is required");
        }

        curPropertyGroupUpgrade = new PropertyGroupUpgrade(name, old, type);
        upgradingGroup = true;
    }

    protected void handleMigratePropertyGroupEnd() throws SAXException {
        curPluginVersionMigration.addPropertyGroupUpgrade(curPropertyGroupUpgrade);

        curPropertyGroupUpgrade = null;
        name = null;
        old = null;
        upgradingGroup = false;
    }

    protected void handleRemovePropertyGroupStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_ELEMENT, REMOVE_PROPERTY_GROUP_ELEMENT);

        name = attrs.getValue(NAME_ATTRIBUTE);
        type = attrs.getValue(TYPE_ATTRIBUTE);

        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(type)) {
            throw new SAXException("The \"" + NAME_ATTRIBUTE + "\" and \"" + TYPE_ATTRIBUTE + "\" attributes are required to remove a property group.");
        }

        curPluginVersionMigration.addRemovedPropertyGroup(name, type);
    }

    protected void handleRemovePropertyGroupEnd() throws SAXException {
        name = null;
    }

    protected void handleMigratePropertiesStart(Attributes attrs) throws SAXException {
        // Only the parent is checked; the entries come from the child migrate-property elements
        // and are attached when this block ends.
        checkParentElementType(new String[] { MIGRATE_COMMAND_ELEMENT, MIGRATE_PROPERTY_GROUP_ELEMENT },
                MIGRATE_PROPERTIES_ELEMENT);
    }

    protected void handleMigratePropertiesEnd() throws SAXException {
        // The flag set by the enclosing migrate-command or migrate-property-group decides which
        // upgrade receives each entry, and the command flag is tested first.
        for (PropertyUpgrade propUpgrade : propertyUpgrades) {
            if (upgradingCommand) {
                curCommandUpgrade.addPropertyUpgrade(propUpgrade);
            }
            else if (upgradingGroup) {
                curPropertyGroupUpgrade.addPropertyUpgrade(propUpgrade);
            }
            else {
                throw new SAXException("A property upgrade appears to have occurred within an unrecognized parent "
                        + "element.");
            }
        }

        // Cleared so the next block starts with no entries left over from this one.
        propertyUpgrades.clear();
    }

    protected void handleRemovePropertiesStart(Attributes attrs) throws SAXException {
        checkParentElementType(new String[] { MIGRATE_COMMAND_ELEMENT, MIGRATE_PROPERTY_GROUP_ELEMENT },
                REMOVE_PROPERTIES_ELEMENT);
    }

    protected void handleRemovePropertiesEnd() throws SAXException {
        // Names are routed the same way as migrate-properties entries.
        for (String propToRemove : removedPropertyNames) {
            if (upgradingCommand) {
                curCommandUpgrade.addRemovedProperty(propToRemove);
            }
            else if (upgradingGroup) {
                curPropertyGroupUpgrade.addRemovedProperty(propToRemove);
            }
            else {
                throw new SAXException("A property upgrade appears to have occurred within an unrecognized parent "
                        + "element.");
            }
        }

        removedPropertyNames.clear();
    }

    protected void handleMigratePropertyStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_PROPERTIES_ELEMENT, MIGRATE_PROPERTY_ELEMENT);

        name = attrs.getValue(NAME_ATTRIBUTE);
        old = attrs.getValue(OLD_ATTRIBUTE);
        defaultValue = attrs.getValue(DEFAULT_ATTRIBUTE);

        if (StringUtil.isEmpty(name)) {
            throw new SAXException("\"" + NAME_ATTRIBUTE + "\" is a required attribute.");
        }

        // The upgrade goes into the pending list right away, because the end handler only resets
        // fields.
        curPropertyUpgrade = new PropertyUpgrade(name, old, defaultValue);
        propertyUpgrades.add(curPropertyUpgrade);
    }

    protected void handleMigratePropertyEnd() throws SAXException {
        name = null;
        old = null;
        defaultValue = null;

        curPropertyUpgrade = null;
    }

    protected void handleRemovePropertyStart(Attributes attrs) throws SAXException {
        checkParentElementType(REMOVE_PROPERTIES_ELEMENT, REMOVE_PROPERTY_ELEMENT);

        name = attrs.getValue(NAME_ATTRIBUTE);

        if (StringUtil.isEmpty(name)) {
            throw new SAXException("\"" + NAME_ATTRIBUTE + "\" is a required attribute.");
        }

        // Collected here and flushed to the command or group when the enclosing remove-properties
        // ends.
        removedPropertyNames.add(name);
    }

    protected void handleMigratePluginIdStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_ELEMENT, MIGRATE_PLUGIN_ID_ELEMENT);

        oldPluginId = attrs.getValue(OLD_ATTRIBUTE);
        newPluginId = attrs.getValue(NEW_ATTRIBUTE);

        // Both the old and the new id are required, and they are checked in that order.
        if (StringUtil.isEmpty(oldPluginId)) {
            throw new SAXException("\"" + OLD_ATTRIBUTE + "\" is a required attribute.");
        }

        if (StringUtil.isEmpty(newPluginId)) {
            throw new SAXException("\"" + NEW_ATTRIBUTE + "\" is a required attribute.");
        }

        curPluginIdUpgrade = new PluginIdUpgrade(oldPluginId, newPluginId);
    }

    protected void handleMigratePluginIdEnd() throws SAXException {
        curPluginVersionMigration.setIdUpgrade(curPluginIdUpgrade);

        newPluginId = null;
        oldPluginId = null;
        curPluginIdUpgrade = null;
    }

    protected void handleRemovePropertyEnd() throws SAXException {
        name = null;
    }

    /**
     * Shorter form for elements that have a single allowed parent.
     */
    protected void checkParentElementType(String expectedParent, String elementName) throws SAXException {
        checkParentElementType(new String[] { expectedParent }, elementName);
    }

    /**
     * Make sure the element we're collecting data for has the proper parent
     * element.
     *
     * @param expectedParents
     *            List of possible elements allowed to be parent of the current
     *            element.
     * @param elementName
     *            The current element being processed.
     * @throws SAXException
     *             if the parent element is not one of the expected parents.
     */
    protected void checkParentElementType(String[] expectedParents, String elementName) throws SAXException {
        boolean hasGoodParent = false;
        // Start handlers call this before the current element is pushed, so the top is the parent;
        // on an empty stack peek throws EmptyStackException, which is why the root element uses
        // its own check.
        String actualParent = tagNameStack.peek();

        for (String expectedParent : expectedParents) {
            if (expectedParent.equals(actualParent)) {
                hasGoodParent = true;
                break;
            }
        }

        if (!hasGoodParent) {
            // For example, migrate-property inside migrate-command gives "migrate-property element
            // can only appear in one of the following elements :migrate-properties", then a
            // newline and " not :migrate-command->migrate->plugin-upgrade".
            String errString = elementName + " element can only appear in one of the following elements :";
            boolean first = true;

            for (String expectedParent : expectedParents) {
                if (first) {
                    errString += expectedParent;
                    first = false;
                }
                else {
                    errString += ", " + expectedParent;
                }
            }

            errString += "\n not :";

            boolean firstTag = true;
            // Popping walks from the innermost open element out to the root and leaves the stack
            // empty; the exception thrown next ends the parse.
            while (!tagNameStack.isEmpty()) {
                String tagNamePar = tagNameStack.pop();

                if (firstTag) {
                    errString += tagNamePar;
                    firstTag = false;
                }
                else {
                    errString += "->" + tagNamePar;
                }
            }

            throw new SAXException(errString);
        }
    }

    /**
     * Null until the root element has started, and holds all migrations only after the root
     * element has ended.
     */
    public PluginUpgrade getPluginUpgrade() {
        return pluginUpgrade;
    }

    /**
     * Stack.toString lists the open elements root first, for example "[plugin-upgrade, migrate]".
     */
    protected String getTagStackPath() {
        return tagNameStack.toString();
    }

}
