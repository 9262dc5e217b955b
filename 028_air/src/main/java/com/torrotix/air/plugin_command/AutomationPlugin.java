package com.torrotix.air.plugin_command;

import com.torrotix.air.plugin.ant.org.apache.commons.lang.builder.EqualsBuilder;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains the definition of a plugin.
 * This class should be relatively complete (full plugin definition) and should
 * include most plugin details available from the plugin XML files.
 */
public class AutomationPlugin implements Extensible {

    private String id;

    private String name;

    private long version;

    private String description;

    private String tag;

    private String requiredServerVersion;

    private Map<String, Command> commands;

    private Extension extension;

    /**
     * Constructor.
     * @param id
     * @param name
     * @param version
     * @param description
     * @param tag
     */
    public AutomationPlugin(String id, String name, long version,
            String description, String tag) {
        this(id, name, version, description, tag, null);
    }

    /**
     * Constructor.
     * @param id
     * @param name
     * @param version
     * @param description
     * @param tag
     * @param requiredServerVersion
     */
    public AutomationPlugin(String id, String name, long version,
            String description, String tag, String requiredServerVersion) {
        this.id = id;
        this.commands = new HashMap<String, Command>();
        this.name = name;
        this.version = version;
        // The description must not be null. Whitespace runs collapse to one space and the ends are
        // trimmed, so "  a\n\n b " becomes "a b".
        this.description = Utils.removeDuplicateWhitespace(description).trim();
        this.tag = tag;
        this.requiredServerVersion = requiredServerVersion;
    }

    /**
     * Gets a plugin's command object by name, if the command doesn't exist,
     * this will return null.
     * @param name
     * @return the command object by name, null if command doesn't exist.
     */
    public Command getCommandByName(String name) {
        Command result = commands.get(name);
        return result;
    }

    /**
     * Adds a command to the internal list of supported commands.
     * @param command
     */
    public void addCommand(Command command) {
        // Commands are keyed by name, so adding a second command with the same name replaces the
        // first.
        commands.put(command.getName(), command);
    }

    /**
     * Gets a list of all commands for this plugin.
     * @return a list of all commands for this plugin.
     */
    public Collection<Command> getCommands() {
        // This is the map's live values view, in HashMap order rather than the order commands were
        // added.
        return commands.values();
    }

    /**
     * Gets the description for this plugin.
     * @return the description for this plugin.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the execute command (command line and args) for a given plugin command.
     * This is really just a convenience method, so the caller doesn't need to
     * get the Command object first.
     * This is the only way to get the executable command for this plugin.
     * @param commandName
     * @return the executable command. ordered [0] = main program, [1...n] args.
     */
    public String[] getExecuteCommand(String commandName) {
        Command command = getCommandByName(commandName);
        // An unknown command name gives null here, so this line throws NullPointerException.
        return command.getExecuteCommand();
    }

    /**
     * Gets the post processing script for a given plugin command.
     * This is really just a convenience method, so the caller doesn't need to
     * get the Command object first.
     * @param commandName
     * @return the full post processing script.
     */
    public String getPostProcessingScript(String commandName) {
        Command command = getCommandByName(commandName);
        // An unknown command name makes this throw NullPointerException.
        return command.getPostProcessingScript();
    }

    /**
     * Gets the unique ID for this plugin.
     * The ID should also uniquely identify the plugin for validation
     * purposes on the AnthillPro server.
     * @return the unique ID for this plugin.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the name for this plugin.
     * @return the name for this plugin.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the required properties of a given plugin command.
     * This is really just a convenience method, so the caller doesn't need to
     * get the Command object first.
     * @param commandName
     * @return the required properties.
     */
    public List<PluginCommandProperty> getRequiredProperties(String commandName) {
        List<PluginCommandProperty> result =
                new LinkedList<PluginCommandProperty>();

        Command command = getCommandByName(commandName);
        // An unknown command name makes this throw NullPointerException. Properties keep the order
        // in which they were added to the command.
        for (PluginCommandProperty prop : command.getPluginProps()) {
            if (prop.isRequired()) {
                result.add(prop);
            }
        }

        return result;
    }

    /**
     * Gets the tag for this plugin.
     * @return the tag for this plugin.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Gets the version for this plugin.
     * @return the version for this plugin.
     */
    public long getVersion() {
        return version;
    }

    /**
     * Gets this plugin's custom vendor extensions.
     *
     * @return null if does not exist
     */
    public Extension getExtension() {
        return extension;
    }

    /**
     * Sets this plugin's extensions.
     */
    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    /**
     * Gets this plugin's required server version.
     * @return null if none.
     */
    public String getRequiredServerVersion() {
        return requiredServerVersion;
    }

    /**
     * Returns true if this plugin has the given command.
     * @param actionName
     * @return true if the given action is defined
     */
    public boolean hasCommand(String actionName) {
        return commands.containsKey(actionName);
    }

    /**
     * Returns true if this plugin is api compatible with the given one.
     *
     * @param that compare against
     * @return if the plugins are api compatible
     */
    public boolean apiEquals(AutomationPlugin that) {
        // Ids also match when they differ only in ".air." versus ".anthill3.". For example,
        // "a.air.b" matches "a.anthill3.b".
        boolean result = id.equals(that.id);

        if (!result) {
            String oldThisId = id.replace(".air.", ".anthill3.");
            String oldThatId = that.id.replace(".air.", ".anthill3.");
            result = oldThisId.equals(oldThatId);
        }

        // The extension is checked only when this plugin has one. A null extension here accepts
        // any extension on the other plugin.
        if (result && extension != null) {
            result = extension.apiEquals(that.extension);
        }

        if (result) {
            Set<String> thisCommandNames = commands.keySet();
            Set<String> thatCommandNames = that.commands.keySet();
            // Both plugins must have exactly the same command names. Once they do, every lookup in
            // the loop below finds a command.
            result = thatCommandNames.equals(thisCommandNames);
        }

        // The loop stops at the first command that is not API compatible, and at once if an
        // earlier check already failed.
        for (Command thisCom : commands.values()) {
            if (result) {
                String name = thisCom.getName();
                Command thatCom = that.commands.get(name);
                result = thisCom.apiEquals(thatCom);
            }
            else {
                break;
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object o) {
		// Reflection compares all fields, including the command map and the extension, not just
		// the id.
		return EqualsBuilder.reflectionEquals(this, o);
	}
}
