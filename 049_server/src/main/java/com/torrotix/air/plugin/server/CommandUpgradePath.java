/*
 * Collects, for one command, its chain of command upgrades and a separate chain of property
 * upgrades for each property name. Callers add command upgrades newest first, so the last list
 * element is the earliest. Each property path must be created with initPropertyUpgrade before
 * addPropertyUpgrade, because the map lookup for an unknown name returns null.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandUpgradePath {
    private final String finalName;
    private List<CommandUpgrade> upgradePath = new ArrayList<CommandUpgrade>();
    private Map<String, PropertyUpgradePath> propertyUpgradePaths = new HashMap<String, PropertyUpgradePath>();
    
    protected CommandUpgradePath(String name) {
        finalName = name;
    }

    protected List<CommandUpgrade> getUpgradePath() {
        // The view is read-only, so the newest-first order can only be built through addUpgrade.
        return Collections.unmodifiableList(upgradePath);
    }

    protected String getName() {
        return finalName;
    }
    
    // add CommandUpgrade in reverse version order as encountered
    protected void addUpgrade(CommandUpgrade upgrade) {
        upgradePath.add(upgrade);
    }
    
    protected void initPropertyUpgrade(String propName) {
        // Calling this again for the same name replaces the path and drops the upgrades already
        // added to it.
        propertyUpgradePaths.put(propName, new PropertyUpgradePath(propName));
    }

    protected void addPropertyUpgrade(String propName, PropertyUpgrade upgrade) {
        propertyUpgradePaths.get(propName).addUpgrade(upgrade);
    }
    
    protected PropertyUpgradePath getPropertyUpgradePath(String propName) {
        return propertyUpgradePaths.get(propName);
    }

    protected boolean hasUpgrade() {
        return !upgradePath.isEmpty();
    }
    
    protected CommandUpgrade getEarliestUpgrade() {
        // Requires hasUpgrade to be true, because an empty list makes this get(-1) and throw
        // IndexOutOfBoundsException.
        return upgradePath.get(upgradePath.size() - 1);
    }
}
