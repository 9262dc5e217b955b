/*
 * Holds one plugin's metadata and its commands keyed by command name. Per-command lookups (execute
 * command, post-processing script, required properties) all go through getCommandByName, so an
 * unknown name throws instead of returning null. apiEquals checks, in order, the id, the extension
 * API, the set of command names and each command's API, and stops at the first mismatch.
 */
package com.torrotix.air.plugin_command;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;

public class AutomationPlugin implements Extensible {
    private String id;
    private String name;
    private long version;
    private String description;
    private String tag;
    /**
     * Keyed by Command.getName(), so adding a command whose name is already present replaces the
     * earlier one.
     */
    private Map<String, Command> commands = new HashMap<String, Command>();
    private Extension extension;

    public AutomationPlugin(String id, String name, long version, String description, String tag) {
        this.id = id;
        this.name = name;
        this.version = version;
        // The description is normalized once here, so getDescription returns the collapsed,
        // trimmed form rather than the raw argument.
        this.description = Utils.removeDuplicateWhitespace(description).trim();
        this.tag = tag;
    }

    public Command getCommandByName(String name) {
        Command result = commands.get(name);

        // A missing command is an error rather than a null result; callers that expect absence
        // should test hasCommand first.
        if (result == null) {
            throw new RuntimeException("Could not find Command '" + name + "' configured in Plugin '"
                    + getId() + "'.");
        }

        return result;
    }

    public void addCommand(Command command) {
        commands.put(command.getName(), command);
    }

    public Collection<Command> getCommands() {
        // This is the HashMap's values view, so it follows later addCommand calls and has no
        // defined order.
        return commands.values();
    }

    public String getDescription() {
        return description;
    }

    public String[] getExecuteCommand(String commandName) {
        Command command = getCommandByName(commandName);
        return command.getExecuteCommand();
    }

    public String getPostProcessingScript(String commandName) {
        Command command = getCommandByName(commandName);
        return command.getPostProcessingScript();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a new list on each call, keeping only the properties whose isRequired is true, in the
     * order getPluginProps yields them.
     */
    public List<PluginCommandProperty> getRequiredProperties(String commandName) {
        List<PluginCommandProperty> result = new LinkedList<PluginCommandProperty>();
        Command command = getCommandByName(commandName);
        for (PluginCommandProperty prop : command.getPluginProps()) {
            if (prop.isRequired()) {
                result.add(prop);
            }
        }

        return result;
    }

    public String getTag() {
        return tag;
    }

    public long getVersion() {
        return version;
    }

    public Extension getExtension() {
        return extension;
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    public boolean hasCommand(String actionName) {
        return commands.containsKey(actionName);
    }

    /**
     * Determines if this AutomationPlugin has the same core API configuration as another:
     * the same id (treating ".air." and ".anthill3." ids as equal), an equal extension API,
     * the same command names and equal command APIs.
     *
     * @param that The other AutomationPlugin to compare to.
     *
     * @return If this AutomationPlugin has the same core API configuration as another
     */
    public boolean apiEquals(AutomationPlugin that) {
        boolean result = id.equals(that.id);

        if (!result) {
            // String.replace swaps every occurrence, so "com.x.air.p" and "com.x.anthill3.p" both
            // become "com.x.anthill3.p" and count as equal.
            String oldThisId = this.id.replace(".air.", ".anthill3.");
            String oldThatId = that.id.replace(".air.", ".anthill3.");
            result = oldThisId.equals(oldThatId);
        }

        // The extension check is skipped when this plugin has no extension, so a null here accepts
        // whatever extension the other plugin has.
        if (result && this.extension != null) {
            result = this.extension.apiEquals(that.extension);
        }

        if (result) {
            Set<String> thisCommandNames = commands.keySet();
            Set<String> thatCommandNames = that.commands.keySet();
            
            // Set equality ignores order but fails on any extra or missing command name.
            result = thatCommandNames.equals(thisCommandNames);
        }

        // Command names already matched, so thatCom is non-null whenever the loop body reaches the
        // comparison.
        for (Command thisCom : commands.values()) {
            if (!result) {
                break;
            }
            String name = thisCom.getName();
            Command thatCom = that.commands.get(name);
            result = thisCom.apiEquals(thatCom); 
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Reflection compares every field, including the commands map and the extension, so this
        // is stricter than apiEquals.
        return EqualsBuilder.reflectionEquals(this, o);
    }
}
