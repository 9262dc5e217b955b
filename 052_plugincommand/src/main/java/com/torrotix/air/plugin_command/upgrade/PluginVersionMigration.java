/*
 * Gathers everything one migration to a target version changes: command upgrades, an optional id
 * upgrade, property group upgrades, removed command names and removed property groups keyed by
 * name. Callers fill it through the add and set methods. It exposes each collection as a read-only
 * view in insertion order. compareTo orders migrations by version alone, so sorting a list of them
 * puts lower versions first.
 */
package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the migration that is used to upgrade from one version
 * of a plugin to a newer version.
 */
public class PluginVersionMigration implements Comparable<PluginVersionMigration> {

    private long version;
    private List<CommandUpgrade> commands;
    /**
     * Stays null until setIdUpgrade is called, and getIdUpgrade returns null until then.
     */
    private PluginIdUpgrade idUpgrade;
    private List<PropertyGroupUpgrade> propertyGroups = new ArrayList<PropertyGroupUpgrade>();
    private List<String> removedCommands = new ArrayList<String>();
    /**
     * The LinkedHashMap keeps names in the order they were first added.
     */
    private Map<String, String> removedPropertyGroups = new LinkedHashMap<String, String>();
    
    public PluginVersionMigration(long version) {
        this.commands = new ArrayList<CommandUpgrade>();
        
        this.version = version;
    }
    
    public long getVersion() {
        return version;
    }
    
    public void addCommandUpgrade(CommandUpgrade step) {
        commands.add(step);
    }
    
    public List<CommandUpgrade> getCommandUpgradeList() {
        return Collections.unmodifiableList(commands);
    }

    public PluginIdUpgrade getIdUpgrade() {
        return idUpgrade;
    }

    public void setIdUpgrade(PluginIdUpgrade idUpgrade) {
        this.idUpgrade = idUpgrade;
    }

    public void addPropertyGroupUpgrade(PropertyGroupUpgrade group) {
        propertyGroups.add(group);
    }

    public List<PropertyGroupUpgrade> getPropertyGroupUpgradeList() {
        return Collections.unmodifiableList(propertyGroups);
    }

    public void addRemovedCommand(String name) {
        removedCommands.add(name);
    }

    public List<String> getRemovedCommandsList() {
        return Collections.unmodifiableList(removedCommands);
    }

    /** Removed property groups, name to type. */
    public void addRemovedPropertyGroup(String name, String type) {
        // Adding a name that is already present replaces its type but keeps its original position
        // in iteration.
        removedPropertyGroups.put(name, type);
    }

    public Map<String, String> getRemovedPropertyGroupMap() {
        return Collections.unmodifiableMap(removedPropertyGroups);
    }

    @Override
    public int compareTo(PluginVersionMigration other) {
        // Example: this version 5 against other 3 gives 1, against 5 gives 0, and against 7 gives
        // -1. Two migrations with the same version compare as equal, so a sorted set would keep
        // only one of them.
        int result = 0;
        
        if (other == null) {
            // Null is smaller
            result = 1;
        }
        else if (other.getVersion() < version) {
            result = 1;
        }
        else if (other.getVersion() == version) {
            result = 0;
        }
        else {
            result = -1;
        }
        
        return result;
    }
}
