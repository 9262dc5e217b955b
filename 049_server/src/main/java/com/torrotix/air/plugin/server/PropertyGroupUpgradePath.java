package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin_command.upgrade.PropertyGroupUpgrade;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an upgrade path for a property group. The final upgrade for a given property group is retrieved
 * and then compiled from these upgrade paths during an upgrade. 
 *
 */
public class PropertyGroupUpgradePath {
	private final String finalName;
	private List<PropertyGroupUpgrade> upgradePath = new ArrayList<PropertyGroupUpgrade>();
	
	private Map<String, PropertyUpgradePath> propertyUpgradePaths
			= new HashMap<String, PropertyUpgradePath>();
	
	/**
	 * Constructor.
	 * @param name The final name of the property group after all upgrades are complete
	 */
	protected PropertyGroupUpgradePath(String name) {
		finalName = name;
	}
	
	/**
	 * Gets the full upgrade path. The order is from most specific to most general.
	 * @return The full property group upgrade path.
	 */
	protected List<PropertyGroupUpgrade> getPath() {
		return Collections.unmodifiableList(upgradePath);
	}
	
	/**
	 * Gets the final name of the property group after all upgrades are complete.
	 * @return The final name of the property group.
	 */
	protected String getName() {
		return finalName;
	}
	
	/**
	 * Adds an upgrade.
	 * 
	 * @param upgrade The property group upgrade to add.
	 */
	protected void addUpgrade(PropertyGroupUpgrade upgrade) {
		upgradePath.add(upgrade);
	}
	
	protected void initPropertyUpgrade(String propName) {
		propertyUpgradePaths.put(propName, new PropertyUpgradePath(propName));
	}
	
	protected void addPropertyUpgrade(String propName, PropertyUpgrade upgrade) {
		propertyUpgradePaths.get(propName).addUpgrade(upgrade);
	}
	
	protected PropertyUpgradePath getPropertyUpgradePath(String propName) {
		return propertyUpgradePaths.get(propName);
	}
	
	/**
	 * Checks if this property group is upgraded or not.
	 */
	protected boolean hasUpgrade() {
		return !upgradePath.isEmpty();
	}
}
