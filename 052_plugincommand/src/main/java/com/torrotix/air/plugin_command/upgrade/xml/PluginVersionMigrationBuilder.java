/*
 * Collects a target version and command upgrades while the upgrade XML is read. build then creates
 * a PluginVersionMigration holding those commands in the order they were added.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to construct a {@link PluginVersionMigration} from
 * the parsed XML file.
 */
public class PluginVersionMigrationBuilder {
    /**
     * Stays 0 if setToVersion is not called before build.
     */
    private long toVersion;
    private List<CommandUpgrade> commands;
    
    public PluginVersionMigrationBuilder() {
        this.commands = new ArrayList<CommandUpgrade>();
    }
    
    /**
     * The builder is not cleared, so each call returns a new migration that shares the same
     * CommandUpgrade objects.
     */
    public PluginVersionMigration build() {
        PluginVersionMigration result = new PluginVersionMigration(toVersion);
 
        for (CommandUpgrade command : commands) {
            result.addCommandUpgrade(command);
        }
        
        return result;
    }
    
    public void setToVersion(long toVersion) {
        this.toVersion = toVersion;
    }
    
    public void addCommandUpgrade(CommandUpgrade command) {
        commands.add(command);
    }
}
