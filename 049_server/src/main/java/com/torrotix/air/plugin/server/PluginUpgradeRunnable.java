/*
 * Brings a stored plugin, with its commands and property groups, in line with a newly parsed
 * plugin definition, then saves it. It does this by replaying the migrations between the stored
 * version and the version of the newest migration. run drives the whole job: performMigrations
 * reconciles commands and groups, orderProperties puts property definitions into the definition's
 * order, and the plugin's own fields are copied last, just before the save. For each command or
 * group in the new definition, a backward walk over the migrations follows old names and builds an
 * upgrade path; that path decides whether the stored item and each of its properties is renamed,
 * updated or created. Stored items or properties absent from the new definition are dropped only
 * when a migration removed them explicitly; otherwise an IllegalArgumentException stops the
 * upgrade.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.ext.ubuild.CommandExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandPropertyUIType;
import com.torrotix.air.plugin.server.ext.ubuild.PluginExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupPropertyUI;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupType;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginIdUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.PropertyGroupUpgrade;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance holds one upgrade job; run mutates the stored plugin passed to the constructor in
 * place and ends by saving it through PluginFactory.
 */
public class PluginUpgradeRunnable implements Runnable {
    private final static Logger log = Logger.getLogger(PluginUpgradeRunnable.class);

    /**
     * The stored plugin being upgraded; every step reads and mutates it, and run saves it at the
     * end.
     */
    private final Plugin plugin;
    /**
     * Full migration history; run takes the target version from its last entry and asks it for the
     * slice of migrations between the stored and target versions.
     */
    private final PluginUpgrade pluginUpgrade;
    /**
     * Freshly parsed definition, the target state: commands, their properties and the plugin's
     * metadata are looked up here by name.
     */
    private final com.torrotix.air.plugin_command.AutomationPlugin rawPlugin;
    /**
     * Property-group part of the definition; it may be null, in which case performMigrations skips
     * all group work.
     */
    private final PluginExtension rawExtension;
    /**
     * Written to the plugin by run as its new hash.
     */
    private final String hash;

    /**
     * Caches the definition's extension cast to PluginExtension; a null extension passes the cast
     * and leaves rawExtension null.
     */
    PluginUpgradeRunnable(Plugin currentPluginVersion, PluginUpgrade pluginUpgrade,
            com.torrotix.air.plugin_command.AutomationPlugin rawPlugin, String hash) {
        this.plugin = currentPluginVersion;
        this.pluginUpgrade = pluginUpgrade;
        this.rawPlugin = rawPlugin;
        this.hash = hash;
        this.rawExtension = (PluginExtension) rawPlugin.getExtension();
    }

    public void run() {
        List<PluginVersionMigration> migrationList = pluginUpgrade.getPluginVersionMigrationList();
        // The target version is the last migration's version, so the history must not be empty:
        // with no entries, size() - 1 is -1 and get throws IndexOutOfBoundsException.
        Long finalVersion = migrationList.get(migrationList.size() - 1).getVersion();

        // Only migrations between the stored version and the target are replayed; the rename walks
        // below take the list order as the migration order.
        List<PluginVersionMigration> pluginMigrations =
                pluginUpgrade.getMigrationsForVersions(plugin.getPluginVersion(), finalVersion);

        // Migrations must run before ordering, because orderProperties throws when a command
        // property from the definition has no PropDef, and migrations are what create those.
        performMigrations(pluginMigrations);
        orderProperties();

        // These setters and the save are reached only when every migration step succeeded; any
        // exception above skips them.
        plugin.setName(rawPlugin.getName());
        plugin.setDescription(rawPlugin.getDescription());
        plugin.setPluginHash(hash);
        plugin.setTag(rawPlugin.getTag());
        plugin.setPluginId(rawPlugin.getId());
        plugin.setPluginVersion(finalVersion);
        PluginFactory.getInstance().savePlugin(plugin);
    }

    private void performMigrations(List<PluginVersionMigration> pluginMigrations) {
        // First pass: every command in the new definition is traced back through the migrations,
        // then renamed, updated or created on the stored plugin.
        for (Command rawCommand : rawPlugin.getCommands()) {
            CommandUpgradePath commandUpgradePath = parseCommandUpgrade(rawCommand, pluginMigrations);
            upgradeCommand(commandUpgradePath, pluginMigrations);
        }
        // Second pass over stored commands: renamed commands already carry their new name from the
        // first pass and match here. A command with no counterpart must have been removed by some
        // migration, or the whole upgrade fails.
        for (PluginCommand pluginCommand : plugin.getCommands()) {
            Command rawCommand = getRawPluginCommandByName(pluginCommand.getName());
            if (rawCommand == null) {
                if (!commandMarkedForRemoval(pluginCommand, pluginMigrations)) {
                    throw new IllegalArgumentException("Command \"" + pluginCommand.getName() + "\" is not present in the current plugin.xml, but was not explicitly removed in upgrade.xml.");
                }
                plugin.removeCommand(pluginCommand);
            }
        }
        // Groups are reconciled the same way, but only when the definition has a group extension.
        if (rawExtension != null) {
            for (PluginPropertyGroup rawGroup : rawExtension.getPropertyGroups()) {
                PropertyGroupUpgradePath groupUpgradePath = parsePropertyGroupUpgrade(rawGroup, pluginMigrations);
                upgradeGroup(groupUpgradePath, pluginMigrations);
            }
            // Removals are collected first and applied after the loop, so the def set is not
            // changed while it is being iterated.
            List<PropSheetDef> propSheetDefsToRemove = new ArrayList<PropSheetDef>();
            for (PropSheetDef propSheetDef : plugin.getPropSheetGroup().getPropSheetDefSet()) {
                // Stored group defs are named after their group type, which is the key
                // getRawPropertyGroup matches on.
                PluginPropertyGroup rawGroup = getRawPropertyGroup(propSheetDef.getName());
                if (rawGroup == null) {
                    if (!isGroupMarkedForRemoval(propSheetDef, pluginMigrations)) {
                        throw new IllegalArgumentException("PropertyGroup \"" + propSheetDef.getName() + "\" is not present in the current plugin.xml, but was not explicitly removed in upgrade.xml.");
                    }
                    propSheetDefsToRemove.add(propSheetDef);
                }
            }
            for (PropSheetDef propSheetDef : propSheetDefsToRemove) {
                plugin.getPropSheetGroup().removePropSheetDef(propSheetDef);
                // Besides being detached from the plugin's group, the def is deleted through the
                // registry's factory.
                PropSheetDefFactoryRegistry.getFactory().deletePropSheetDef(propSheetDef);
            }
        }
    }

    /**
     * Walks migrations in list order starting from the stored command's name, and returns true as
     * soon as a migration's removed-commands list holds the name tracked at that step. A matching
     * upgrade with an old name moves the tracked name to the upgrade's name before the next
     * migration is checked.
     */
    private boolean commandMarkedForRemoval(PluginCommand pluginCommand, List<PluginVersionMigration> pluginMigrations) {
        // walk history, get command name, then compare
        boolean result = false;
        String commandName = pluginCommand.getName();
        CommandUpgrade commandUpgrade;
        for (PluginVersionMigration migration : pluginMigrations) {
            List<String> removedCommands = migration.getRemovedCommandsList();
            commandUpgrade = getCommandUpgradeFromMigration(migration, commandName);
            if (removedCommands.contains(commandName)) {
                result = true;
                break;
            }
            if (commandUpgrade != null && !StringUtils.isEmpty(commandUpgrade.getOldName())) {
                commandName = commandUpgrade.getName();
            }
        }
        return result;
    }

    /**
     * Matching is by type, not by group name: the stored def's name holds a type name, and it is
     * compared with the values of each migration's removed-group map. For example, a def named
     * after type X counts as removed if any migration maps any group name to X.
     */
    private boolean isGroupMarkedForRemoval(PropSheetDef group, List<PluginVersionMigration> pluginMigrations) {
        // check whether any migration removed a group of this type
        boolean result = false;
        String groupType = group.getName();
        for (PluginVersionMigration migration : pluginMigrations) {
            Map<String, String> removedGroupName2Type = migration.getRemovedPropertyGroupMap();
            if (removedGroupName2Type.containsValue(groupType)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Starts from the stored id and lets each migration carrying an id upgrade overwrite it, so
     * the last such migration in the list wins; with none, the stored id is returned unchanged.
     */
    private String parsePluginId(List<PluginVersionMigration> pluginMigrations) {
        String result = plugin.getPluginId();

        for (PluginVersionMigration migration : pluginMigrations) {
            PluginIdUpgrade idUpgrade = migration.getIdUpgrade();
            if (idUpgrade != null) {
                result = idUpgrade.getNewPluginId();
            }
        }

        return result;
    }

    /**
     * Builds the upgrade path for one command of the new definition by walking migrations from the
     * end of the list back to the start. The name map holds the name the command had at the
     * migration being inspected; after an upgrade with an old name, earlier migrations are
     * searched under that old name. Example: the definition has Deploy and the last migration
     * upgrades Deploy with old name Install, so the previous migration is searched for Install,
     * and upgradeCommand later picks up the stored command named Install.
     */
    private CommandUpgradePath parseCommandUpgrade(Command rawCommand, List<PluginVersionMigration> pluginMigrations) {
        Map<String, String> commandNameMap = new HashMap<String, String>(); // current version of command -> history
        String commandName = rawCommand.getName(); // current name in plugin.xml
        commandNameMap.put(commandName, commandName); // should always return the original name

        CommandUpgradePath commandUpgradePath = new CommandUpgradePath(commandName);

        // load the initial properties. these might get merged if they were renamed
        Map<String, String> propNameMap = new HashMap<String, String>(); // current version of prop to history
        // Every definition property is registered on the path under its current name;
        // upgradeCommandProperties later uses that same name as the key for
        // getPropertyUpgradePath.
        for (PluginCommandProperty rawProp : rawCommand.getPluginProps()) {
            String propName = rawProp.getName();
            propNameMap.put(propName, propName); // should always return the original name
            commandUpgradePath.initPropertyUpgrade(propName);
        }

        // Backward walk: names found here are older names, so each step reaches further into the
        // command's history.
        for (int i = pluginMigrations.size() - 1; i >= 0; i--) {
            PluginVersionMigration migration = pluginMigrations.get(i);
            // Looked up under the name the command had at this point in history, not under its
            // current name.
            CommandUpgrade commandUpgrade = getCommandUpgradeFromMigration(
                    migration, commandNameMap.get(commandName));
            if (commandUpgrade != null) {
                commandUpgradePath.addUpgrade(commandUpgrade);

                // track property rename
                for (String originalPropName : propNameMap.keySet()) {
                    String propName = propNameMap.get(originalPropName);
                    PropertyUpgrade propUpgrade = getPropFromCommandUpgrade(commandUpgrade, propName);

                    if (propUpgrade != null) {
                        commandUpgradePath.addPropertyUpgrade(originalPropName, propUpgrade);
                        if (!StringUtil.isEmpty(propUpgrade.getOldName())) {
                            propNameMap.put(originalPropName, propUpgrade.getOldName());
                        }
                    }
                }

                // track command rename
                if (!StringUtil.isEmpty(commandUpgrade.getOldName())) {
                    // The key stays the current name; only the value moves back to the older name.
                    commandNameMap.put(commandName, commandUpgrade.getOldName());
                }
            }
        }

        return commandUpgradePath;
    }

    /**
     * Same backward walk as parseCommandUpgrade, for one property group of the definition: the
     * group name is followed through old names, and each property's name history is tracked under
     * its current name.
     */
    private PropertyGroupUpgradePath parsePropertyGroupUpgrade(PluginPropertyGroup rawGroup, List<PluginVersionMigration> pluginMigrations) {
        Map<String, String> propGroupNameMap = new HashMap<String, String>();
        String groupName = rawGroup.getName();
        propGroupNameMap.put(groupName, groupName);

        PropertyGroupUpgradePath groupUpgradePath = new PropertyGroupUpgradePath(groupName);

        Map<String, String> propNameMap = new HashMap<String, String>();
        for (PropertyGroupProperty rawProp : rawGroup.getProperties()) {
            String propName = rawProp.getName();
            propNameMap.put(propName, propName);
            groupUpgradePath.initPropertyUpgrade(propName);
        }

        for (int i = pluginMigrations.size() - 1; i >= 0; i--) {
            PluginVersionMigration migration = pluginMigrations.get(i);
            // Group upgrades are matched by name here, unlike the removal check, which matches by
            // type.
            PropertyGroupUpgrade groupUpgrade = getPropGroupUpgradeFromMigration(migration, propGroupNameMap.get(groupName));
            if (groupUpgrade != null) {
                groupUpgradePath.addUpgrade(groupUpgrade);

                for (String originalPropName : propNameMap.keySet()) {
                    String propName = propNameMap.get(originalPropName);
                    PropertyUpgrade propUpgrade = getPropFromPropGroupUpgrade(groupUpgrade, propName);

                    if (propUpgrade != null) {
                        groupUpgradePath.addPropertyUpgrade(originalPropName, propUpgrade);
                        if (!StringUtil.isEmpty(propUpgrade.getOldName())) {
                            propNameMap.put(originalPropName, propUpgrade.getOldName());
                        }
                    }
                }

                if (!StringUtil.isEmpty(groupUpgrade.getOldName())) {
                    propGroupNameMap.put(groupName, groupUpgrade.getOldName());
                }
            }
        }

        return groupUpgradePath;
    }

    /**
     * Walks migrations in list order from the stored command and property names, and returns true
     * once a matching command upgrade lists the tracked property name as removed. Migrations with
     * no upgrade for the tracked command name are skipped.
     */
    private boolean isPropertyMarkedForRemoval(String name, PluginCommand pluginCommand, List<PluginVersionMigration> migrations) {
        boolean result = false;
        String currentCommandName = pluginCommand.getName();
        String currentPropertyName = name;
        CommandUpgrade commandUpgrade;
        PropertyUpgrade propUpgrade;
        for (PluginVersionMigration migration : migrations) {
            commandUpgrade = getCommandUpgradeFromMigration(migration, currentCommandName);
            if (commandUpgrade == null) {
                continue;
            }

            // check removed properties list
            List<String> props = commandUpgrade.getRemovedPropertiesList();
            if (props.contains(currentPropertyName)) {
                result = true;
                break;
            }

            // reset names for next migration
            if (StringUtil.isEmpty(commandUpgrade.getOldName())) {
                currentCommandName = commandUpgrade.getName();
            }
            // A property upgrade with an old name moves the tracked property name to the upgrade's
            // name for the following migrations.
            propUpgrade = getPropFromCommandUpgrade(commandUpgrade, currentPropertyName);
            if (propUpgrade != null && !StringUtil.isEmpty(propUpgrade.getOldName())) {
                currentPropertyName = propUpgrade.getName();
            }
        }
        return result;
    }

    /**
     * Like the command variant, but group upgrades are matched by type against the stored def's
     * name, which holds the type, so only property names need tracking across migrations.
     */
    private boolean isPropertyMarkedForRemoval(String name, PropSheetDef group, List<PluginVersionMigration> migrations) {
        boolean result = false;
        String groupType = group.getName();
        String currentPropertyName = name;
        PropertyGroupUpgrade groupUpgrade;
        PropertyUpgrade propUpgrade;
        for (PluginVersionMigration migration : migrations) {
            groupUpgrade = getPropGroupUpgradeFromMigrationByType(migration, groupType);
            if (groupUpgrade == null) {
                continue;
            }

            // check removed properties list
            List<String> props = groupUpgrade.getRemovedPropertiesList();
            if (props.contains(currentPropertyName)) {
                result = true;
                break;
            }

            // reset names for next migration
            propUpgrade = getPropFromPropGroupUpgrade(groupUpgrade, currentPropertyName);
            if (propUpgrade != null && !StringUtil.isEmpty(propUpgrade.getOldName())) {
                currentPropertyName = propUpgrade.getName();
            }
        }
        return result;
    }

    /**
     * With an upgrade path, the stored command is found under the name from the earliest upgrade,
     * renamed to its current name and refreshed; if none is stored under that name, it is created
     * from the definition. Its properties are reconciled after that. Without a path, the command
     * is looked up by its current name and only its own fields are refreshed, leaving its
     * properties as stored.
     */
    private void upgradeCommand(CommandUpgradePath commandUpgradePath, List<PluginVersionMigration> migrations) {
        if (commandUpgradePath.hasUpgrade()) {
            // load the old command that we need to upgrade
            CommandUpgrade earliestUpgrade = commandUpgradePath.getEarliestUpgrade();

            // The earliest upgrade gives the name the command had before the replayed migrations;
            // with no old name, the command kept its name at that step.
            String commandName =
                    (!StringUtil.isEmpty(earliestUpgrade.getOldName())) ?
                            earliestUpgrade.getOldName() : earliestUpgrade.getName();

            PluginCommand command = plugin.getCommandByName(commandName);
            String newCommandName = commandUpgradePath.getName();

            boolean isNewCommand = false;
            if (command != null) {
                // The rename must come before updateCommand, which finds the definition command by
                // the stored command's name.
                command.setName(newCommandName);
                command = updateCommand(command);
            }
            else {
                // this is a new command, create what we can now
                command = createCommand(newCommandName);
                // Marks the command as new, which turns off the checks for required properties
                // added without an upgrade default.
                isNewCommand = true;
            }

            upgradeCommandProperties(command, commandUpgradePath, isNewCommand, migrations);
        }
        else {
            // load the new command and update it with new data
            PluginCommand command = plugin.getCommandByName(commandUpgradePath.getName()); // use original name, we did not have an upgrade
            updateCommand(command);
        }
    }

    /**
     * Groups are stored under their type's name, so the definition group name is first mapped to
     * its type. An existing def gets its properties reconciled; otherwise a complete def is built
     * from the definition and added. Either way the description is then refreshed, and without
     * upgrades the description is the only change.
     */
    private void upgradeGroup(PropertyGroupUpgradePath groupUpgradePath, List<PluginVersionMigration> migrations) {
        if (groupUpgradePath.hasUpgrade()) {
            String newGroupName = groupUpgradePath.getName();
            // The type must exist for this name, since type.name() is called on the result.
            PropertyGroupType type = getTypeForPropertyGroup(newGroupName);

            PropSheetDef group = plugin.getPropSheetGroup().getPropSheetDef(type.name());
            if (group != null) {
                upgradeGroupProperties(group, groupUpgradePath, false, migrations);
            } else {
                // Built complete from the definition, so no property reconciliation follows for a
                // new group.
                group = createPropertyGroup(type);
                plugin.getPropSheetGroup().addPropSheetDef(group);
            }

            updateGroup(group);
        }
        else {
            // if no upgrades, we will not alter properties, just update descriptions, etc
            PropSheetDef group = plugin.getPropSheetGroup().getPropSheetDef(getTypeForPropertyGroup(groupUpgradePath.getName()).name());
            updateGroup(group);
        }
    }

    /**
     * Builds a def named after the type, with one PropDef per definition property. Each PropDef
     * takes its required flag, converted type, default, description, hidden flag and label from
     * the property UI. The definition group is found by type name, which is the def's name.
     */
    private PropSheetDef createPropertyGroup(PropertyGroupType type) {
        PropSheetDef result = new PropSheetDef();
        result.setName(type.name());
        PluginPropertyGroup rawGroup = getRawPropertyGroup(type.name());
        for (PropertyGroupProperty rawProp : rawGroup.getProperties()) {
            PropDef propDef = new PropDef(result, rawProp.getName());
            propDef.setRequired(rawProp.isRequired());
            PropDef.PropDefType convertedType = PluginFactory.getInstance().convertType(rawProp.getPropertyUI().getType());
            propDef.setType(convertedType);
            propDef.setDefaultValue(rawProp.getPropertyUI().getDefaultValue());
            propDef.setDescription(rawProp.getPropertyUI().getDescription());
            propDef.setHidden(rawProp.getPropertyUI().isHidden());
            propDef.setLabel(rawProp.getPropertyUI().getLabel());

            // add allowed values
            if (convertedType == PropDef.PropDefType.SELECT || convertedType == PropDef.PropDefType.MULTI_SELECT) {
                for (SelectValue allowedVal : rawProp.getAllowedValues()) {
                    propDef.addAllowedValue(allowedVal.getValue(), allowedVal.getLabel());
                }
            }
            result.addPropDef(propDef);
        }
        return result;
    }

    /**
     * For each definition property with an upgrade path, the stored PropDef is looked up under the
     * earliest upgrade's old name (or its name). If found and the name changed, it is renamed
     * together with its values; otherwise it is updated. If it is not found under that name, the
     * current name is tried before a new PropDef is created. Without a path, the PropDef under the
     * current name is updated in place. Last, stored PropDefs missing from the definition are
     * dropped, with their values on every sheet, but only if a migration removed them.
     */
    private void upgradeCommandProperties(PluginCommand currentCommand, CommandUpgradePath commandUpgradePath, boolean isNewCommand, List<PluginVersionMigration> migrations) {
        // The command already carries its new name here, so the definition is looked up by the
        // current name.
        Command rawCommand = getRawPluginCommandByName(currentCommand.getName());

        for (PluginCommandProperty rawProp : rawCommand.getPluginProps()) {
            PropertyUpgradePath propertyUpgradePath = commandUpgradePath.getPropertyUpgradePath(rawProp.getName());
            PropDef currentPropDef = null;
            if (propertyUpgradePath.hasUpgrade()) {
                PropertyUpgrade firstUpgrade = propertyUpgradePath.getEarliestUpgrade();
                String currentPropertyName = (!StringUtil.isEmpty(firstUpgrade.getOldName())) ? firstUpgrade.getOldName() : firstUpgrade.getName();
                currentPropDef = currentCommand.getPropSheetDef().getPropDef(currentPropertyName);
                String newPropertyName = propertyUpgradePath.getName();

                if (currentPropDef != null) {
                    if (!StringUtils.equals(currentPropertyName, newPropertyName)) {
                        // found an existing property, it's been renamed, we need to create a new one and delete the old.
                        currentPropDef = renameCommandProperty(currentCommand, currentPropertyName,
                                newPropertyName, propertyUpgradePath.getFinalDefaultValue());
                    }
                    else {
                        // found an existing property, needs to be updated.
                        updatePropDef(currentCommand, currentPropDef, propertyUpgradePath.getFinalDefaultValue(), isNewCommand);
                    }
                }
                else {
                    // The property may already exist under its new name, for example as a bare
                    // PropDef added by createCommand for a new command.
                    currentPropDef = currentCommand.getPropSheetDef().getPropDef(newPropertyName);
                    if (currentPropDef == null) {
                        // create new property
                        currentPropDef = createCommandProperty(currentCommand, newPropertyName,
                                propertyUpgradePath.getFinalDefaultValue(), isNewCommand);
                    }
                    else {
                        // found an existing property, needs to be updated.
                        updatePropDef(currentCommand, currentPropDef, propertyUpgradePath.getFinalDefaultValue(), isNewCommand);
                    }
                }
            }
            else {
                // found an existing property, needs to be updated.
                currentPropDef = currentCommand.getPropSheetDef().getPropDef(rawProp.getName());
                // A null upgrade default means that, on an existing command, a property that
                // turned required with no upgrade entry makes updatePropDef throw.
                updatePropDef(currentCommand, currentPropDef, null, isNewCommand);
            }
        }

        for (PropDef propDef : currentCommand.getPropSheetDef().getPropDefList()) {
            // Any stored PropDef whose name the definition command lacks is a removal candidate.
            if (getRawPluginCommandByName(currentCommand.getName()).getPluginProp(propDef.getName()) == null) {
                // does this property appear to have been explicitly removed?
                // If not, this is probably a mistake. Don't allow that. Throw an exception.
                if (!isPropertyMarkedForRemoval(propDef.getName(), currentCommand, migrations)) {
                    throw new IllegalArgumentException("Property \"" + propDef.getName() + "\" "
                            + "is missing from the plugin.xml, but was not explicitly removed "
                            + "in upgrade.xml");
                }

                // Values are dropped from every sheet of the command before the def itself is
                // removed.
                Set<PropSheet> propSheets = currentCommand.getPropSheetDef().getPropSheetList();
                for (PropSheet propSheet : propSheets) {
                    propSheet.removePropValue(propSheet.getPropValueObject(propDef.getName()));
                }
                currentCommand.getPropSheetDef().removePropDef(propDef);
            }
        }
    }

    /**
     * Group counterpart of upgradeCommandProperties. A property not found under its earliest name
     * is created straight away, without trying its current name, and removal is checked by group
     * type. The definition group is found by the def's name, which holds the type name.
     */
    private void upgradeGroupProperties(PropSheetDef group, PropertyGroupUpgradePath groupUpgradePath, boolean isNewGroup, List<PluginVersionMigration> migrations) {
        PluginPropertyGroup rawGroup = getRawPropertyGroup(group.getName());
        for (PropertyGroupProperty rawProp : rawGroup.getProperties()) {
            PropertyUpgradePath propertyUpgradePath = groupUpgradePath.getPropertyUpgradePath(rawProp.getName());
            PropDef currentPropDef = null;
            if (propertyUpgradePath.hasUpgrade()) {
                PropertyUpgrade firstUpgrade = propertyUpgradePath.getEarliestUpgrade();
                String currentPropertyName = (!StringUtil.isEmpty(firstUpgrade.getOldName())) ? firstUpgrade.getOldName() : firstUpgrade.getName();
                currentPropDef = group.getPropDef(currentPropertyName);
                String newPropertyName = propertyUpgradePath.getName();

                if (currentPropDef != null) {
                    if (!StringUtils.equals(currentPropertyName, newPropertyName)) {
                        // found an existing property, it's been renamed, we need to create a new one and delete the old.
                        currentPropDef = renameGroupProperty(group, currentPropertyName, newPropertyName, propertyUpgradePath.getFinalDefaultValue());
                    }
                    else {
                        // found an existing property, needs to be updated.
                        currentPropDef = group.getPropDef(newPropertyName);
                        updatePropDef(group, currentPropDef, propertyUpgradePath.getFinalDefaultValue(), isNewGroup);
                    }
                }
                else {
                    // create new property
                    currentPropDef = createGroupProperty(group, newPropertyName, propertyUpgradePath.getFinalDefaultValue(), isNewGroup);
                }
            }
            else {
                // found an existing property, needs to be updated.
                currentPropDef = group.getPropDef(rawProp.getName());
                updatePropDef(group, currentPropDef, null, isNewGroup);
            }
        }
        for (PropDef propDef : group.getPropDefList()) {
            // The definition group is fetched again by the def's name on each iteration, then
            // asked for the property by name.
            if (getRawPropertyGroup(group.getName()).getProperty(propDef.getName()) == null) {
                // if the property does not exist in the rawGroup, then it has been deleted
                // if it was not explicitly removed in the migrations, then this probably it was a mistake.
                // don't allow mistakes
                if (!isPropertyMarkedForRemoval(propDef.getName(), group, migrations)) {
                    throw new IllegalArgumentException("The property \"" + propDef.getName() + "\" "
                            + "in the prop group \"" + group.getName() + "\" is missing "
                            + "from the plugin.xml, and does not appear to have been explicitly "
                            + "removed from the upgrade.xml");
                }

                // Values are dropped from every sheet of the group before the def is removed.
                Set<PropSheet> propSheets = group.getPropSheetList();
                for (PropSheet propSheet : propSheets) {
                    propSheet.removePropValue(propSheet.getPropValueObject(propDef.getName()));
                }
                group.removePropDef(propDef);
            }
        }
    }

    /**
     * Only the description is copied here; property definitions are handled by the property
     * methods.
     */
    private void updateGroup(PropSheetDef groupMember) {
        // update the members of this group with the new data
        PluginPropertyGroup rawGroup = getRawPropertyGroup(groupMember.getName());

        groupMember.setDescription(rawGroup.getDescription());
    }

    /**
     * Adds a new command to the plugin with a bare PropDef for each definition property.
     * upgradeCommandProperties later finds those bare defs by name and fills them in through
     * updatePropDef. The name is set before updateCommand, which looks up the definition by that
     * name.
     */
    private PluginCommand createCommand(String commandName) {
        PluginCommand command = new PluginCommand(this.plugin);
        plugin.addCommand(command);
        command.setName(commandName);

        Command rawCommand = getRawPluginCommandByName(commandName);
        PropSheetDef propSheetDef = command.getPropSheetDef();
        for (PluginCommandProperty property : rawCommand.getPluginProps()) {
            String propName = property.getName();
            PropDef propDef = new PropDef(propSheetDef, propName);
            propSheetDef.addPropDef(propDef);
        }

        return updateCommand(command);
    }

    /**
     * Copies description and post-processing script from the definition command; type and
     * validation script are copied only when the command has an extension. Returns the same
     * instance it was given.
     */
    private PluginCommand updateCommand(PluginCommand command) {
        Command rawCommand = getRawPluginCommandByName(command.getName());

        command.setDescription(rawCommand.getDescription());
        command.setPostProcessingScript(rawCommand.getPostProcessingScript());

        CommandExtension ext = (CommandExtension) rawCommand.getExtension();
        if (ext != null) {
            command.setType(ext.getType());
            command.setValidationScriptLanguage(ext.getValidationScript().getLanguage());
            command.setValidationScriptContent(ext.getValidationScript().getScriptContent());
        }

        return command;
    }

    /**
     * Replaces the PropDef under oldName with a new one under name, built from the definition, and
     * moves each sheet's value across. A moved value is swapped for the new default when it was
     * empty or equal to the old default, and the new default is not empty. For example, with old
     * default 8080 and new default 9090, a value of 8080 becomes 9090 while a value of 7000 stays.
     * Sheets with no value get the new default only if it is not null.
     */
    private PropDef renameCommandProperty(PluginCommand command, String oldName, String name, String defaultValue) {
        // get the prop sheets on the command, iterate over them and rename these props on each.
        PropSheetDef propSheetDef = command.getPropSheetDef();
        PropDef oldPropDef = propSheetDef.getPropDef(oldName);
        // Read before the old def is removed, for the comparison with each moved value below.
        String oldDefaultValue = oldPropDef.getDefaultValue();

        PropDef newPropDef = new PropDef(propSheetDef, name);
        // updatePropDef finds the definition property under the new name; passing false keeps the
        // check for newly required properties active.
        newPropDef = updatePropDef(command, newPropDef, defaultValue, false);

        for (PropSheet propSheet : propSheetDef.getPropSheetList()) {
            PropValue oldVal = propSheet.getPropValueObject(oldName);
            if (oldVal != null) {
                // The new value keeps the old value's secure flag and description, not those of
                // the new def.
                PropValue newVal = new PropValue(name, oldVal.getValue(), oldVal.isSecure());
                newVal.setDescription(oldVal.getDescription());
                newVal.setPropSheet(propSheet);
                if (StringUtil.isEmpty(newVal.getValue()) || StringUtils.equals(oldVal.getValue(), oldDefaultValue)) {
                    if (!StringUtil.isEmpty(defaultValue)) {
                        newVal.setValue(defaultValue);
                    }
                }

                // The new value is added before the old one is removed from the sheet.
                propSheet.addPropValue(newVal);
                propSheet.removePropValue(oldVal);
            }
            else {
                if (defaultValue != null) {
                    PropValue newVal = new PropValue(name, defaultValue, newPropDef.isSecure());
                    newVal.setDescription(newPropDef.getDescription());
                    newVal.setPropSheet(propSheet);
                    propSheet.addPropValue(newVal);
                }
            }
        }

        // The new def is added before the old one goes, so the sheet def is never left without
        // this property.
        propSheetDef.addPropDef(newPropDef);
        propSheetDef.removePropDef(oldPropDef);
        return newPropDef;
    }

    /**
     * Same steps as renameCommandProperty, applied to a group's def and its sheets.
     */
    private PropDef renameGroupProperty(PropSheetDef group, String oldName, String name, String defaultValue) {
        // get the prop sheets on the group, iterate over them and rename these props on each.
        PropDef oldPropDef = group.getPropDef(oldName);
        String oldDefaultValue = oldPropDef.getDefaultValue();

        PropDef newPropDef = new PropDef(group, name);
        newPropDef = updatePropDef(group, newPropDef, defaultValue, false);

        for (PropSheet propSheet : group.getPropSheetList()) {
            PropValue oldVal = propSheet.getPropValueObject(oldName);
            if (oldVal != null) {
                PropValue newVal = new PropValue(name, oldVal.getValue(), oldVal.isSecure());
                newVal.setDescription(oldVal.getDescription());
                newVal.setPropSheet(propSheet);
                if (StringUtil.isEmpty(newVal.getValue()) || StringUtils.equals(oldVal.getValue(), oldDefaultValue)) {
                    if (!StringUtil.isEmpty(defaultValue)) {
                        newVal.setValue(defaultValue);
                    }
                }

                propSheet.addPropValue(newVal);
                propSheet.removePropValue(oldVal);
            }
            else {
                if (defaultValue != null) {
                    PropValue newVal = new PropValue(name, defaultValue, newPropDef.isSecure());
                    newVal.setDescription(newPropDef.getDescription());
                    newVal.setPropSheet(propSheet);
                    propSheet.addPropValue(newVal);
                }
            }
        }

        group.addPropDef(newPropDef);
        group.removePropDef(oldPropDef);
        return newPropDef;
    }

    /**
     * Adds a PropDef built from the definition, and seeds every existing sheet with the upgrade
     * default when that default is not null. On an existing command, a required property with an
     * empty default throws.
     */
    private PropDef createCommandProperty(PluginCommand command, String name, String defaultValue, boolean isNewCommand) {
        PropSheetDef propSheetDef = command.getPropSheetDef();
        PropDef propDef = new PropDef(propSheetDef, name);
        propDef = updatePropDef(command, propDef, defaultValue, isNewCommand);

        // find the prop sheet that references this prop, and add the new prop to it.
        propSheetDef.addPropDef(propDef);
        // The def has already been added to the sheet def when this check throws.
        if (!isNewCommand && propDef.isRequired() && StringUtil.isEmpty(defaultValue)) {
            throw new IllegalArgumentException("A new required field was added without specifying a default value in the plugin's upgrade.xml. Please specify a default value for the property \"" + propDef.getName() + "\" on the command \"" + command.getName() + "\".");
        }

        // With a null default no sheet gets a value; an empty but non-null default is still
        // written to each sheet.
        for (PropSheet propSheet : propSheetDef.getPropSheetList()) {
            if (defaultValue != null) {
                PropValue propValue = new PropValue(name, defaultValue, propDef.isSecure());
                propValue.setDescription(propDef.getDescription());
                propValue.setPropSheet(propSheet);
                propSheet.addPropValue(propValue);
            }
        }
        return propDef;
    }

    /**
     * Group counterpart of createCommandProperty; its required-without-default check does not
     * depend on isNewGroup.
     */
    private PropDef createGroupProperty(PropSheetDef group, String name, String defaultValue, boolean isNewGroup) {
        PropDef propDef = new PropDef(group, name);
        propDef = updatePropDef(group, propDef, defaultValue, isNewGroup);

        // find the prop sheets that reference this prop, and add the new prop to it.
        group.addPropDef(propDef);
        if (propDef.isRequired() && StringUtil.isEmpty(defaultValue)) {
            throw new IllegalArgumentException("A new required field was added without specifying a default value in the plugin's upgrade.xml. Please specify a default value for the property \"" + propDef.getName() + "\" on the command \"" + group.getName() + "\".");
        }

        for (PropSheet propSheet : group.getPropSheetList()) {
            if (defaultValue != null) {
                PropValue propValue = new PropValue(name, defaultValue, propDef.isSecure());
                propValue.setDescription(propDef.getDescription());
                propValue.setPropSheet(propSheet);
                propSheet.addPropValue(propValue);
            }
        }
        return propDef;
    }

    /**
     * Refreshes a PropDef from the definition property of the same name on the command. UI fields
     * and type come from the property's extension; with no extension they are kept, and the
     * converted type stays null, so no allowed values or sheet reference are set. Allowed values
     * are always cleared, then rebuilt for select types. Returns the same PropDef.
     */
    private PropDef updatePropDef(PluginCommand command, PropDef propDef, String defaultUpgradeValue, boolean isNewCommand) {
        PluginCommandProperty rawProp = getRawPluginCommandByName(command.getName()).getPluginProp(propDef.getName());

        PluginCommandPropertyUIExtension ext = (PluginCommandPropertyUIExtension) rawProp.getExtension();
        PropDef.PropDefType convertedType = null;
        if (ext != null) {
            convertedType = PluginFactory.getInstance().convertType(ext.getType());
            propDef.setDefaultValue(ext.getDefaultValue());
            propDef.setDescription(ext.getDescription());
            propDef.setHidden(ext.isHidden());
            propDef.setLabel(ext.getLabel());
            propDef.setType(convertedType);
        }

        // protect from newly required properties with no upgrade migration value
        boolean required = rawProp.isRequired();
        if (!isNewCommand && !propDef.isRequired() && required && StringUtil.isEmpty(defaultUpgradeValue)) {
            throw new IllegalArgumentException("The property \""+ rawProp.getName() + "\" was changed to a required field, but no default value was given for the upgrade.");
        }
        propDef.setRequired(rawProp.isRequired());

        // remove allowed values if old found
        propDef.removeAllAllowedValues();

        // add allowed values
        if (convertedType == PropDef.PropDefType.SELECT || convertedType == PropDef.PropDefType.MULTI_SELECT) {
            for (SelectValue allowedVal : rawProp.getAllowedValues()) {
                propDef.addAllowedValue(allowedVal.getValue(), allowedVal.getLabel());
            }
        }
        // check for prop sheet def references and set them if needed
        if (convertedType == PropDef.PropDefType.PROP_SHEET_REF) {
            PropSheetDef propSheetDef = null;
            PluginCommandPropertyUIType propertyType = ext.getType();
            Plugin plugin = command.getPlugin();
            if (propertyType.equals(PluginCommandPropertyUIType.sourcePropSheetRef)) {
                SourcePlugin sourcePlugin = (SourcePlugin) plugin;
                propSheetDef = sourcePlugin.getSourcePropSheetDef();
                propDef.setAllowedPropSheetDef(propSheetDef);
            }
            else if (propertyType.equals(PluginCommandPropertyUIType.automationPropSheetRef)) {
                AutomationPlugin automationPlugin = (AutomationPlugin) plugin;
                propSheetDef = automationPlugin.getAutomationPropSheetDef();
                propDef.setAllowedPropSheetDef(propSheetDef);
            }
        }
        return propDef;
    }

    /**
     * Group counterpart of the command variant, reading UI fields from the property's UI object;
     * it sets no sheet references.
     */
    private PropDef updatePropDef(PropSheetDef group, PropDef propDef, String defaultUpgradeValue, boolean isNewGroup) {
        PropertyGroupProperty rawProp = getRawPropertyGroup(group.getName()).getProperty(propDef.getName());

        PropertyGroupPropertyUI propUI = rawProp.getPropertyUI();
        PropDef.PropDefType convertedType = null;
        if (propUI != null) {
            convertedType = PluginFactory.getInstance().convertType(propUI.getType());
            propDef.setDefaultValue(propUI.getDefaultValue());
            propDef.setDescription(propUI.getDescription());
            propDef.setHidden(propUI.isHidden());
            propDef.setLabel(propUI.getLabel());
            propDef.setType(convertedType);
        }

        // protect from newly required properties with no upgrade migration value
        boolean required = rawProp.isRequired();
        // Same ordering rule as for commands: compare the previous required flag before
        // overwriting it.
        if (!isNewGroup && !propDef.isRequired() && required && StringUtil.isEmpty(defaultUpgradeValue)) {
            throw new IllegalArgumentException("The property \""+ rawProp.getName() + "\" was changed to a required field, but no default value was given for the upgrade.");
        }
        propDef.setRequired(rawProp.isRequired());

        // remove allowed values if old found
        propDef.removeAllAllowedValues();

        // add allowed values
        if (convertedType == PropDef.PropDefType.SELECT || convertedType == PropDef.PropDefType.MULTI_SELECT) {
            for (SelectValue allowedVal : rawProp.getAllowedValues()) {
                propDef.addAllowedValue(allowedVal.getValue(), allowedVal.getLabel());
            }
        }
        return propDef;
    }

    /**
     * Moves each PropDef to its index in the definition, so the final order matches the
     * definition's property order. For commands, a definition property with no PropDef raises a
     * RuntimeException naming the step; group properties are moved without that check.
     */
    private void orderProperties() {
        List<PluginCommand> commands = plugin.getCommands();
        for (PluginCommand command : commands) {
            Command rawCommand = getRawPluginCommandByName(command.getName());
            List<PluginCommandProperty> pluginPropList = rawCommand.getPluginProps();
            // Moving in ascending index order puts each property at its final position; later
            // moves only touch higher indexes.
            for (int i = 0; i < pluginPropList.size(); i++) {
                String name = pluginPropList.get(i).getName();
                PropDef propDef = command.getPropSheetDef().getPropDef(name);
                if (propDef == null) {
                    throw new RuntimeException("Property " + name + " not found on step " + command.getName());
                }
                else {
                    command.getPropSheetDef().movePropDef(propDef, i);
                }
            }
        }

        Set<PropSheetDef> groups = plugin.getPropSheetGroup().getPropSheetDefSet();
        for (PropSheetDef group : groups) {
            PluginPropertyGroup rawGroup = getRawPropertyGroup(group.getName());
            List<PropertyGroupProperty> propList = rawGroup.getProperties();
            for (int i = 0; i < propList.size(); i++) {
                String name = propList.get(i).getName();
                PropDef propDef = group.getPropDef(name);
                group.movePropDef(propDef, i);
            }
        }
    }

    /**
     * Returns the first upgrade in the migration whose name equals the given name, or null.
     * StringUtils.equals is null-safe, so a null name matches only an upgrade whose name is null.
     */
    private CommandUpgrade getCommandUpgradeFromMigration(PluginVersionMigration migration, String name) {
        CommandUpgrade result = null;

        for (CommandUpgrade upgrade : migration.getCommandUpgradeList()) {
            if (StringUtils.equals(name, upgrade.getName())) {
                result = upgrade;
                break;
            }
        }

        return result;
    }

    /**
     * First property upgrade in the command upgrade with the given name, or null.
     */
    private PropertyUpgrade getPropFromCommandUpgrade(CommandUpgrade commandUpgrade, String propName) {
        PropertyUpgrade result = null;

        for (PropertyUpgrade upgrade : commandUpgrade.getPropertyUpgradeList()) {
            if (StringUtils.equals(propName, upgrade.getName())) {
                result = upgrade;
                break;
            }
        }

        return result;
    }

    /**
     * First group upgrade in the migration with the given name, or null.
     */
    private PropertyGroupUpgrade getPropGroupUpgradeFromMigration(PluginVersionMigration migration, String name) {
        PropertyGroupUpgrade result = null;

        for (PropertyGroupUpgrade upgrade : migration.getPropertyGroupUpgradeList()) {
            if (StringUtils.equals(name, upgrade.getName())) {
                result = upgrade;
                break;
            }
        }

        return result;
    }

    /**
     * First group upgrade in the migration whose type equals the given type string, or null; used
     * by the removal checks, which know a group only by type.
     */
    private PropertyGroupUpgrade getPropGroupUpgradeFromMigrationByType(PluginVersionMigration migration, String type) {
        PropertyGroupUpgrade result = null;
        for (PropertyGroupUpgrade upgrade : migration.getPropertyGroupUpgradeList()) {
            if (StringUtils.equals(type, upgrade.getType())) {
                result = upgrade;
                break;
            }
        }

        return result;
    }

    /**
     * First property upgrade in the group upgrade with the given name, or null.
     */
    private PropertyUpgrade getPropFromPropGroupUpgrade(PropertyGroupUpgrade groupUpgrade, String propName) {
        PropertyUpgrade result = null;
        for (PropertyUpgrade upgrade : groupUpgrade.getPropertyUpgradeList()) {
            if (StringUtils.equals(propName, upgrade.getName())) {
                result = upgrade;
                break;
            }
        }
        return result;
    }

    /**
     * Name lookup is delegated to the parsed definition.
     */
    private Command getRawPluginCommandByName(String pluginCommandName) {
        return this.rawPlugin.getCommandByName(pluginCommandName);
    }

    /**
     * Matches on the type name, which is how stored group defs are named; returns null when none
     * matches. It reads rawExtension directly, so it expects a group extension to be present.
     */
    private PluginPropertyGroup getRawPropertyGroup(String name) {
        PluginPropertyGroup result = null;
        for (PluginPropertyGroup group : rawExtension.getPropertyGroups()) {
            if (StringUtils.equals(group.getType().name(), name)) {
                result = group;
                break;
            }
        }

        return result;
    }

    /**
     * Maps a definition group name to its type, or null when no group has that name.
     */
    private PropertyGroupType getTypeForPropertyGroup(String name) {
        PropertyGroupType result = null;
        for (PluginPropertyGroup group : rawExtension.getPropertyGroups()) {
            if (StringUtils.equals(group.getName(), name)) {
                result = group.getType();
                break;
            }
        }
        return result;
    }

}
