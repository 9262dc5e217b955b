/*
 * Loads, creates, updates and deletes stored plugins and their commands through Hibernate, with
 * every call going through the session that getSession returns. Lookups filter plugins by
 * pluginId, name, pluginVersion or database ID, and the HQL queries keep only rows holding the
 * highest pluginVersion for their pluginId. createOrUpdatePlugin takes a parsed plugin descriptor,
 * finds or builds the matching plugin subclass, and syncs its property groups and commands into
 * property sheet definitions: each property is created or updated, definitions the descriptor no
 * longer lists are removed, and the rest are put in descriptor order. Each command's existing
 * configurations get defaults for missing or empty values as the command is synced, and reference
 * properties are linked to their target definitions only after all groups and commands are done,
 * just before the plugin is saved.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.ext.ubuild.CommandExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandPropertyUIType;
import com.torrotix.air.plugin.server.ext.ubuild.PluginExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.ubuild.PluginType;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupPropertyUI;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupPropertyUIType;
import com.torrotix.air.plugin.server.ext.ubuild.ValidationScript;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.hibernate.HibernateUtil2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class PluginFactory {
    /**
     * Shared instance returned by getInstance. It is neither final nor private, so code in this
     * package can reassign it, and getInstance returns whatever it holds at the time of the call.
     */
    static PluginFactory instance = new PluginFactory();
    private final static Logger log = Logger.getLogger(PluginFactory.class);
    
    public static PluginFactory getInstance() {
        return instance;
    }

    /**
     * Package-visible, so outside this package the only way to get a factory is getInstance.
     */
    PluginFactory() {
        super();
    }

    /**
     * Every query and write in this class goes through here, so all of them use whatever session
     * HibernateUtil2 gives as current when the call is made; nothing is cached between calls.
     */
    protected Session getSession() {
        PluginConfiguration config = PluginConfiguration.getInstance();
        HibernateUtil2 util = config.getHibernateUtil();
        return util.getCurrentSession();
    }

    public void savePlugin(Plugin plugin) {
        getSession().save(plugin);
    }

    /**
     * Checks every property sheet definition tied to the plugin before deleting anything, so a
     * refused delete leaves the plugin untouched. Both the plugin's own group definitions and each
     * command's definition must have no property sheets, or an IllegalArgumentException is thrown.
     */
    public void deletePlugin(Plugin plugin) {
        // make sure the prop sheet definitions are not in use, if they are, 
        // then throw an exception.
        for (PropSheetDef propSheetDef : plugin.getPropSheetGroup().getPropSheetDefSet()) {
            // Any stored property sheet built from one of the plugin's group definitions counts as
            // use and blocks the delete.
            Collection<PropSheet> propSheetList = propSheetDef.getPropSheetList();
            if (!propSheetList.isEmpty()) {
                throw new IllegalArgumentException("The plugin '" + plugin.getName() + "' cannot be deleted because "
                        + "it is in use.");
            }
        }

        // make sure the none of the command prop sheets are in use, if they are, then
        // throw an exception. 
        for (PluginCommand command : plugin.getCommands()) {
            PropSheetDef propSheetDef = command.getPropSheetDef();
            Collection<PropSheet> propSheetList = propSheetDef.getPropSheetList();
            if (!propSheetList.isEmpty()) {
                String msg = "The plugin '" + plugin.getName() + "' cannot be deleted because "
                        + "it is in use by: ";
                // Names each blocking sheet, falling back to its ID when it has no name; a sheet
                // named "build" followed by an unnamed one gives "...in use by: build, <id>, ".
                for (PropSheet ps : propSheetList) {
                    if (ps.getName() != null) {
                        msg += ps.getName();
                    }
                    else {
                        msg += ps.getId().toString();
                    }
                    msg += ", ";
                }
                throw new IllegalArgumentException(msg);
            }
        }

        forceDeletePlugin(plugin);
    }

    /**
     * Deletes without the in-use checks of deletePlugin; callers must handle any property sheets
     * still built from this plugin's definitions.
     */
    public void forceDeletePlugin(Plugin plugin) {
        getSession().delete(plugin);
    }

    /**
     * Returns null when no row matches. Because uniqueResult is used without a row limit,
     * Hibernate throws if more than one row shares this pluginId and pluginVersion.
     */
    public Plugin getPlugin(String id, Long version) {
        Criteria criteria = getSession().createCriteria(Plugin.class);
        criteria.add(Restrictions.eq("pluginId", id));
        criteria.add(Restrictions.eq("pluginVersion", version));

        Plugin result = (Plugin) criteria.uniqueResult();

        return result;
    }
    
    /**
     * Find the plugin with the given name at the specified version.
     * 
     * @param  name
     *           The name of the plugin to get.
     * @param  version
     *           The version of the plugin to get.
     * 
     * @return  The corresponding plugin, or null if no plugin was found.
     */
    public Plugin getPluginVersionForName(String name, Long version) {
        Criteria criteria = getSession().createCriteria(Plugin.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("pluginVersion", version));
        
        Plugin result = (Plugin) criteria.uniqueResult();

        return result;
    }
    
    /**
     * Sorting by pluginVersion descending and keeping one row makes uniqueResult return the
     * highest version for the ID, or null when the ID has never been stored; with versions 2, 7
     * and 4 stored, version 7 comes back.
     */
    public Plugin getLatestPluginVersion(String id) {
        Criteria criteria = getSession().createCriteria(Plugin.class);
        criteria.add(Restrictions.eq("pluginId", id));
        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);
        Plugin result = (Plugin) criteria.uniqueResult();
        
        return result;
    }

    /**
     * Retrieve a plugin via its DB ID.
     * 
     * @param id
     *            The DB ID of the plugin to fetch.
     * @return The corresponding plugin.
     * @throws IllegalArgumentException
     *             if no plugin exists with the given ID.
     * @see #getCommandForId(UUID)
     */
    public Plugin getPluginForId(UUID id) {
        Plugin result = null;

        Criteria criteria = getSession().createCriteria(Plugin.class);
        criteria.add(Restrictions.eq("id", id));
        criteria.setMaxResults(1);

        result = (Plugin) criteria.uniqueResult();
        if (result == null) {
            throw new IllegalArgumentException("No plugin exists with ID " + String.valueOf(id) + ".");
        }

        return result;
    }

    /**
     * Joins through the plugin's property sheet group to its definitions, so only group
     * definitions are matched; a command's own definition is not reached by this join. Throws
     * IllegalArgumentException when no plugin holds the definition.
     */
    public Plugin getPluginForPropSheetDef(PropSheetDef propSheetDef) {
        Plugin result = null;

        Criteria criteria = getSession().createCriteria(Plugin.class);
        criteria.createCriteria("propSheetGroup.propSheetDefs").add(Restrictions.eq("id", propSheetDef.getId()));
        criteria.setMaxResults(1);

        result = (Plugin) criteria.uniqueResult();

        if (result == null) {
            throw new IllegalArgumentException("No plugin found for property sheet definition "
                    + propSheetDef.getId());
        }

        return result;
    }

    /**
     * Several versions can share a name, and with one row allowed and no ordering, which of them
     * comes back is not determined by this query. Returns null when none match.
     */
    public Plugin getPluginForName(String name) {
        Plugin result = null;

        Criteria criteria = getSession().createCriteria(Plugin.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.setMaxResults(1);

        result = (Plugin) criteria.uniqueResult();

        return result;
    }

    /**
     * Returns a list of all Plugin objects with the given name.
     */
    public List<Plugin> getAllPluginsForName(String name) {
        Criteria criteria = getSession().createCriteria(Plugin.class);
        criteria.add(Restrictions.eq("name", name));
        
        return criteria.list();
    }
    
    /**
     * Returns a list of all Plugin objects with the given pluginId.
     */
    public List<Plugin> getAllPluginsForPluginId(String pluginId) {
        Criteria criteria = getSession().createCriteria(Plugin.class);
        criteria.add(Restrictions.eq("pluginId", pluginId));
        
        return criteria.list();
    }
    
    @SuppressWarnings("unchecked")
    public List<Plugin> getAllPlugins() {
        Criteria criteria = getSession().createCriteria(Plugin.class);
        // Sorted by name ignoring case, so "alpha" comes before "Beta"; all versions of each
        // plugin are included.
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<Plugin> result = criteria.list();

        return result;
    }
    
    @SuppressWarnings("unchecked")
    public List<AutomationPlugin> getAllAutomationPlugins() {
        // The criteria is built on the subclass, so only plugins stored as that type are returned;
        // the Dashboard and Source lists below work the same way.
        Criteria criteria = getSession().createCriteria(AutomationPlugin.class);
        criteria.addOrder(Order.asc("name").ignoreCase());
        
        return criteria.list();
    }
    
    @SuppressWarnings("unchecked")
    public List<DashboardPlugin> getAllDashboardPlugins() {
        Criteria criteria = getSession().createCriteria(DashboardPlugin.class);
        criteria.addOrder(Order.asc("name").ignoreCase());
        
        return criteria.list();
    }
    
    @SuppressWarnings("unchecked")
    public List<SourcePlugin> getAllSourcePlugins() {
        Criteria criteria = getSession().createCriteria(SourcePlugin.class);
        criteria.addOrder(Order.asc("name").ignoreCase());
        
        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<Plugin> getPluginsLikeName(String name) {
        Criteria criteria = getSession().createCriteria(Plugin.class);
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.addOrder(Order.asc("name").ignoreCase());
        return criteria.list();
    }

    /**
     * Get all of the latest versions of the currently known plugins, sorted by
     * name.
     */
    @SuppressWarnings("unchecked")
    public List<Plugin> getLatestPlugins() {
        Query query = getSession()
                .createQuery("select p from Plugin p "
                        + "where p.pluginVersion = "
                        + "(select max(p2.pluginVersion) "
                        + "from Plugin p2 "
                        + "where p2.pluginId = p.pluginId) "
                        + "order by p.name");

        List<Plugin> result = query.list();

        return result;
    }

    /**
     * Get all of the latest versions of the currently known plugins, sorted by
     * name
     * matching the provided name.
     */
    @SuppressWarnings("unchecked")
    public List<Plugin> getLatestPluginsLikeName(String name) {
        Query query = getSession()
                .createQuery("select p from Plugin p "
                        + "where p.pluginVersion = "
                        + "(select max(p2.pluginVersion) "
                        + "from Plugin p2 "
                        + "where p2.pluginId = p.pluginId) "
                        + "and p.name like :name " + "order by p.name");

        query.setParameter("name", name);

        List<Plugin> result = query.list();

        return result;
    }

    /**
     * The name is compared only against latest versions: if a plugin was called "Old" in version 1
     * and "New" in version 2, asking for "Old" gives null. When several plugin IDs have a latest
     * version with this name, the first row returned wins.
     */
    public Plugin getLatestPluginForName(String name) {
        Plugin plugin = null;
        Query query = getSession()
                .createQuery("select p from Plugin p "
                        + "where p.pluginVersion = "
                        + "(select max(p2.pluginVersion) "
                        + "from Plugin p2 "
                        + "where p2.pluginId = p.pluginId) "
                        + "and p.name = :name ");

        query.setParameter("name", name);

        @SuppressWarnings("unchecked")
        List<Plugin> result = query.list();

        if (!result.isEmpty()) {
            plugin = result.get(0);
        }

        return plugin;
    }

    /**
     * Retrieve a command via its DB ID.
     * 
     * @param id
     *            The DB ID of the command to fetch.
     * @return The corresponding command.
     * @throws IllegalArgumentException
     *             if no command exists with the given ID.
     * @see #getPluginForId(UUID)
     */
    public PluginCommand getCommandForId(UUID id) {
        PluginCommand result = null;

        Criteria criteria = getSession().createCriteria(PluginCommand.class);
        criteria.add(Restrictions.eq("id", id));
        criteria.setMaxResults(1);

        result = (PluginCommand) criteria.uniqueResult();
        if (result == null) {
            throw new IllegalArgumentException("No plugin command exists with ID " + String.valueOf(id) + ".");
        }

        return result;
    }

    /**
     * Get the latest versions of all known PluginCommand objects.
     */
    @SuppressWarnings("unchecked")
    public List<PluginCommand> getLatestPluginCommands() {
        Query query = getSession().createQuery(
                "SELECT c FROM PluginCommand c " + "WHERE c.automationPlugin.id IN "
                        + "(SELECT p.id FROM Plugin p " + "WHERE p.pluginVersion = "
                        + "(SELECT MAX(p1.pluginVersion) " + "FROM Plugin p1 "
                        + "WHERE p1.pluginId = p.pluginId))");

        List<PluginCommand> result = query.list();

        return result;
    }

    /**
     * Creates or updates a plugin based on the properties of the given raw
     * plugin.
     * 
     * @return The plugin that was created or updated.
     */
    public Plugin createOrUpdatePlugin(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin, String hash) {
        Plugin plugin = getLatestPluginVersion(rawPlugin.getId());
        PluginExtension pluginExtension = (PluginExtension) rawPlugin.getExtension();
        
        if (plugin == null) {
            // A missing extension is treated as an automation plugin; any other type that is none
            // of the three known ones is rejected before anything is built.
            if (pluginExtension == null || PluginType.Automation.equals(pluginExtension.getType())) {
                plugin = new AutomationPlugin(rawPlugin.getId(), rawPlugin.getName(),
                        Long.valueOf(rawPlugin.getVersion()));
            }
            else if (PluginType.Dashboard.equals(pluginExtension.getType())) {
                plugin = new DashboardPlugin(rawPlugin.getId(), rawPlugin.getName(),
                        Long.valueOf(rawPlugin.getVersion()));
            }
            else if (PluginType.Source.equals(pluginExtension.getType())) {
                plugin = new SourcePlugin(rawPlugin.getId(), rawPlugin.getName(),
                        Long.valueOf(rawPlugin.getVersion()));
            }
            else {
                throw new IllegalArgumentException("Unrecognized plugin type: " + pluginExtension.getType());
            }
        }
        
        plugin.setName(rawPlugin.getName());
        plugin.setDescription(rawPlugin.getDescription());
        plugin.setPluginHash(hash);
        plugin.setTag(rawPlugin.getTag());

        // Property groups come only from the extension, so without one the plugin's existing
        // groups are left as they are.
        if (pluginExtension != null) {
            for (PluginPropertyGroup pluginPropertyGroup : pluginExtension.getPropertyGroups()) {
                createOrUpdatePropertyGroup(plugin, pluginPropertyGroup);
            }
        }
        
        for (Command rawCommand : rawPlugin.getCommands()) {
            createOrUpdateCommand(plugin, rawCommand);
        }
        
        // link prop sheet reference properties to their allowed prop sheet definitions
        for (PropSheetDef createdPropSheetDef : plugin.getPropSheetGroup().getPropSheetDefSet()) {
            setAllowedPropSheetDefOnPropDefs(createdPropSheetDef, plugin);
        }
        for (PluginCommand createdCommand : plugin.getCommands()) {
            setAllowedPropSheetDefOnPropDefs(createdCommand.getPropSheetDef(), plugin);
        }

        savePlugin(plugin);
        
        return plugin;
    }

    /**
     * For every stored configuration of the command, each property definition gets a value: a
     * missing one is added with the definition's default and secure flag, and one that
     * StringUtil.isEmpty treats as empty is overwritten with the current default. With a
     * definition "timeout" defaulting to "60", a sheet without it gains "60", and a sheet holding
     * "" is also set to "60".
     */
    private void upgradeConfigsForNewProps(PluginCommand command) {
        PropSheetDef propSheetDef = command.getPropSheetDef();
        Set<PropSheet> propSheets = propSheetDef.getPropSheetList();
        List<PropDef> propDefList = propSheetDef.getPropDefList();
        for (PropSheet propSheet : propSheets) {
            for (PropDef propDef : propDefList) {
                PropValue propValueObject = propSheet.getPropValueObject(propDef.getName());
                if (propValueObject == null) {
                    PropValue propVal = new PropValue(propDef.getName(), propDef.getDefaultValue(), propDef.isSecure());
                    propSheet.addPropValue(propVal);
                }
                else {
                    if (StringUtil.isEmpty(propValueObject.getValue())) {
                        propSheet.setPropValue(propDef.getName(), propDef.getDefaultValue());
                    }
                }
            }
        }
    }
    
    /**
     * Only PROP_SHEET_REF definitions named "repo", "source" or "automation" are linked; other
     * names are left alone. A "repo" or "source" reference requires the plugin to be a
     * SourcePlugin and "automation" requires an AutomationPlugin, or the cast throws
     * ClassCastException.
     */
    private void setAllowedPropSheetDefOnPropDefs(PropSheetDef propSheetDef, Plugin plugin) {
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            if (PropDef.PropDefType.PROP_SHEET_REF == propDef.getType()) {
                if ("repo".equals(propDef.getName())) {
                    propDef.setAllowedPropSheetDef(((SourcePlugin) plugin).getRepositoryPropSheetDef());
                }
                if ("source".equals(propDef.getName())) {
                    propDef.setAllowedPropSheetDef(((SourcePlugin) plugin).getSourcePropSheetDef());
                }
                if ("automation".equals(propDef.getName())) {
                    propDef.setAllowedPropSheetDef(((AutomationPlugin) plugin).getAutomationPropSheetDef());
                }
            }
        }
    }
    
    /**
     * Commands are matched to stored ones by name, so renaming a command in the descriptor yields
     * a new command and leaves the old one on the plugin.
     */
    private PluginCommand createOrUpdateCommand(Plugin plugin, Command command) {
        log.trace("Creating Command '" + command.getName() + "'.");
        
        // check for existing version of this command
        List<PropDef> oldPropDefList = null;
        PluginCommand pluginCommand = plugin.getCommandByName(command.getName());
        if (pluginCommand == null) {
            pluginCommand = new PluginCommand(plugin);
            // New commands are attached right away, so the linking and upgrade passes in
            // createOrUpdatePlugin see them.
            plugin.addCommand(pluginCommand);
        }
        else {
            oldPropDefList = pluginCommand.getPropSheetDef().getPropDefList();
        }
        
        pluginCommand.setDescription(command.getDescription());
        pluginCommand.setName(command.getName());
        pluginCommand.setPostProcessingScript(command.getPostProcessingScript());
        
        CommandExtension extension = (CommandExtension) command.getExtension();
        // Type and validation script are set only when present, so on an update, values missing
        // from the descriptor keep what the stored command already had.
        if (extension != null) {
            pluginCommand.setType(extension.getType());
            
            ValidationScript validationScript = extension.getValidationScript();
            if (validationScript != null) {
                pluginCommand.setValidationScriptLanguage(validationScript.getLanguage());
                pluginCommand.setValidationScriptContent(validationScript.getScriptContent());
            }
        }
        
        // (re)create property definitions
        List<String> propDefNames = new ArrayList<String>();
        PropSheetDef propSheetDef = pluginCommand.getPropSheetDef();
        // The names are collected in descriptor order; this list drives both the removal and the
        // reordering steps below.
        for (PluginCommandProperty commandProp : command.getPluginProps()) {
            PropDef propDef = createOrUpdatePluginCommandProperty(propSheetDef, commandProp);
            propDefNames.add(propDef.getName());
        }
        
        // Remove PropDefs for property definitions that are no longer present
        List<PropDef> propDefRemoveList = new ArrayList<PropDef>();
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            if (!propDefNames.contains(propDef.getName())) {
                propDefRemoveList.add(propDef);
            }
        }
        
        for (PropDef propDefToRemove : propDefRemoveList) {
            propSheetDef.removePropDef(propDefToRemove);
        }
        
        // set proper order of property definitions
        for (int i = 0; i < propDefNames.size(); i++) {
            PropDef propDef = propSheetDef.getPropDef(propDefNames.get(i));
            propSheetDef.movePropDef(propDef, i);
        }

        if (oldPropDefList != null) {
            // determine the props added since the existing version
            List<PropDef> newPropDefList = propSheetDef.getPropDefList();
            newPropDefList.removeAll(oldPropDefList);
        }
        // Runs after the definitions are final so configurations are filled against the synced set
        // and its current defaults.
        upgradeConfigsForNewProps(pluginCommand);

        return pluginCommand;
    }
    
    /**
     * The property's extension must be non-null, since its type, default, label, hidden flag and
     * description are read without a check. An existing definition with the same name is updated
     * rather than replaced.
     */
    private PropDef createOrUpdatePluginCommandProperty(PropSheetDef propSheetDef, PluginCommandProperty property) {
        log.trace("Creating Property '" + property.getName() + "'.");
        
        PluginCommandPropertyUIExtension propertyUI = (PluginCommandPropertyUIExtension) property.getExtension();
        PropDef result = propSheetDef.getPropDef(property.getName());
        
        if (result == null) {
            result = new PropDef(propSheetDef, property.getName());
            propSheetDef.addPropDef(result);
        }

        PropDef.PropDefType convertedType = convertType(propertyUI.getType());
        result.setType(convertedType);
        result.setDefaultValue(propertyUI.getDefaultValue());
        result.setLabel(propertyUI.getLabel());
        result.setRequired(property.isRequired());
        result.setHidden(propertyUI.isHidden());
        result.setDescription(propertyUI.getDescription());

        // Allowed values are cleared every time and refilled only for select types, so a property
        // switched from a select to a text box keeps no stale choices.
        result.removeAllAllowedValues();
        if (convertedType == PropDef.PropDefType.SELECT || convertedType == PropDef.PropDefType.MULTI_SELECT) {
            for (SelectValue newVal : property.getAllowedValues()) {
                result.addAllowedValue(newVal.getValue(), newVal.getLabel());
            }
        }
        
        return result;
    }
    
    /**
     * The definition name is the group type's enum constant name, so each group type maps to at
     * most one definition in the plugin's group. It is looked up first and built through the
     * registered factory only when missing.
     */
    private PropSheetDef createOrUpdatePropertyGroup(Plugin plugin, PluginPropertyGroup pluginPropertyGroup) {
        String propSheetDefName = pluginPropertyGroup.getType().name();
        PropSheetGroup group = plugin.getPropSheetGroup();
        PropSheetDef propSheetDef = group.getPropSheetDef(propSheetDefName);
        if (propSheetDef == null) {
            propSheetDef = PropSheetDefFactoryRegistry.getFactory().createPropSheetDef(group, propSheetDefName);
        }
        
        // create propdefs
        List<String> propDefNames = new ArrayList<String>();
        for (PropertyGroupProperty groupProperty : pluginPropertyGroup.getProperties()) {
            PropDef propDef = createOrUpdatePropertyGroupProperty(propSheetDef, groupProperty);
            propDefNames.add(propDef.getName());
        }
        
        // Remove PropDefs for property definitions that are no longer present
        List<PropDef> propDefRemoveList = new ArrayList<PropDef>();
        // Same deferred removal as in createOrUpdateCommand: definitions not named by the
        // descriptor are collected first, then removed.
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            if (!propDefNames.contains(propDef.getName())) {
                propDefRemoveList.add(propDef);
            }
        }
        
        for (PropDef propDefToRemove : propDefRemoveList) {
            propSheetDef.removePropDef(propDefToRemove);
        }
        
        // set proper order of property definitions
        for (int i = 0; i < propDefNames.size(); i++) {
            PropDef propDef = propSheetDef.getPropDef(propDefNames.get(i));
            propSheetDef.movePropDef(propDef, i);
        }
        
        return propSheetDef;
    }
    
    private PropDef createOrUpdatePropertyGroupProperty(PropSheetDef propSheetDef, PropertyGroupProperty property) {
        // A null property fails here with an IllegalArgumentException instead of failing later on
        // getName.
        Validate.notNull(property, "Property cannot be null");
        
        PropertyGroupPropertyUI propertyUI = property.getPropertyUI();
        PropDef result = null;
        
        String propName = property.getName();
        result = propSheetDef.getPropDef(propName);
        
        if (result == null) {
            log.trace("Creating Property '" + property.getName() + "'.");
            result = new PropDef(propSheetDef, property.getName());
            propSheetDef.addPropDef(result);
        }

        PropDef.PropDefType convertedType = convertType(propertyUI.getType());
        result.setType(convertedType);
        result.setDefaultValue(propertyUI.getDefaultValue());
        result.setLabel(propertyUI.getLabel());
        result.setRequired(property.isRequired());
        result.setHidden(propertyUI.isHidden());
        result.setDescription(propertyUI.getDescription());

        // Cleared and refilled only for select types, as for command properties, so allowed values
        // always match the latest descriptor.
        result.removeAllAllowedValues();
        if (convertedType == PropDef.PropDefType.SELECT || convertedType == PropDef.PropDefType.MULTI_SELECT) {
            for (SelectValue newVal : property.getAllowedValues()) {
                result.addAllowedValue(newVal.getValue(), newVal.getLabel());
            }
        }
        
        return result;
    }
    
    /**
     * Maps a command property's UI type to a definition type. Both reference kinds become
     * PROP_SHEET_REF; which definition a reference may point to is decided later by the property's
     * name in setAllowedPropSheetDefOnPropDefs, not by this type. A constant not listed here
     * reaches the default branch and throws, and a null type throws NullPointerException at the
     * switch.
     */
    PropDef.PropDefType convertType(PluginCommandPropertyUIType type) {
        PropDef.PropDefType propDefType = null;
        switch (type) {
            case textBox: {
                propDefType = PropDef.PropDefType.TEXT;
                break;
            }
            case textAreaBox: {
                propDefType = PropDef.PropDefType.TEXTAREA;
                break;
            }
            case checkBox: {
                propDefType = PropDef.PropDefType.CHECKBOX;
                break;
            }
            case selectBox: {
                propDefType = PropDef.PropDefType.SELECT;
                break;
            }
            case multiSelectBox:  {
                propDefType = PropDef.PropDefType.MULTI_SELECT;
                break;
            }
            case secureBox: {
                propDefType = PropDef.PropDefType.SECURE;
                break;
            }
            case sourcePropSheetRef: {
                propDefType = PropDef.PropDefType.PROP_SHEET_REF;
                break;
            }
            case automationPropSheetRef: {
                propDefType = PropDef.PropDefType.PROP_SHEET_REF;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown property type: " + type);
            }
        }
        
        return propDefType;
    }
    
    /**
     * Same mapping for property group UI types, which also map repoPropSheetRef to PROP_SHEET_REF;
     * as in the other overload, unlisted constants throw IllegalArgumentException.
     */
    PropDef.PropDefType convertType(PropertyGroupPropertyUIType type) {
        PropDef.PropDefType propDefType = null;
        switch (type) {
            case textBox: {
                propDefType = PropDef.PropDefType.TEXT;
                break;
            }
            case textAreaBox: {
                propDefType = PropDef.PropDefType.TEXTAREA;
                break;
            }
            case checkBox: {
                propDefType = PropDef.PropDefType.CHECKBOX;
                break;
            }
            case selectBox: {
                propDefType = PropDef.PropDefType.SELECT;
                break;
            }
            case multiSelectBox:  {
                propDefType = PropDef.PropDefType.MULTI_SELECT;
                break;
            }
            case secureBox: {
                propDefType = PropDef.PropDefType.SECURE;
                break;
            }
            case sourcePropSheetRef: {
                propDefType = PropDef.PropDefType.PROP_SHEET_REF;
                break;
            }
            case repoPropSheetRef: {
                propDefType = PropDef.PropDefType.PROP_SHEET_REF;
                break;
            }
            case automationPropSheetRef: {
                propDefType = PropDef.PropDefType.PROP_SHEET_REF;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown property type: " + type);
            }
        }
        
        return propDefType;
    }
}
