/*
 * Abstract base entity for all plugin kinds, mapped to one pl_plugin table where the plugin_type
 * value picks the subclass to load. Rows are unique by plugin id plus plugin version, so several
 * versions of one plugin coexist as separate rows, each with its own random UUID key. A plugin
 * owns a property sheet group and a list of commands, both cascaded, so saving or deleting the
 * plugin does the same to them. Setters and command changes are protected, so only same-package
 * code changes a plugin, while readers get copies of the command list.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandType;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * JPA access object for plugin instances.
 */
@Entity
@Table(name = "pl_plugin", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "plugin_id", "plugin_version" })
})
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="plugin_type", discriminatorType=DiscriminatorType.STRING)
public abstract class Plugin extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id = UUID.randomUUID();
    
    /**
     * The name of this plugin.
     */
    @NotNull
    @Column(name = "name")
    @Length(max = 256)
    private String name;
    
    /**
     * The optional tag of this plugin.
     */
    @Column(name = "tag")
    @Length(max = 256)
    private String tag;

    /**
     * The description of this plugin.
     */
    @Column(name = "description")
    @Length(max = 4000)
    private String description = null;

    /**
     * The id of this plugin.
     */
    @NotNull
    @Column(name = "plugin_id")
    @Length(max = 256)
    private String pluginId;

    /**
     * The version of this plugin.
     */
    @NotNull
    @Column(name = "plugin_version")
    private Long pluginVersion = null;
    
    /**
     * The release version of this plugin.
     */
    @Column(name = "release_version")
    private String releaseVersion;

    /**
     * The hash value of this plugin.
     */
    @Column(name = "plugin_hash")
    @Length(max = 256)
    private String pluginHash = null;
    
    /**
     * The property group for this plugin.
     */
    @NotNull
    @ManyToOne
    @Cascade( { org.hibernate.annotations.CascadeType.ALL } )
    @JoinColumn(name = "prop_sheet_group_id", updatable = false)
    private PropSheetGroup propSheetGroup = new PropSheetGroup();

    
    // The plugin field of PluginCommand owns this link, and orphanRemoval deletes a command row
    // once it leaves this list, as after removeCommand.
    @OneToMany(mappedBy="plugin", orphanRemoval = true)
    @Cascade( { org.hibernate.annotations.CascadeType.ALL } )
    private List<PluginCommand> commands = new ArrayList<PluginCommand>();

    /**
     * Constructor called by reflection.
     */
    protected Plugin() {
        // Leaves every field at its default; Hibernate fills them from the row.
        super();
    }

    // Tag, description, hash and release version stay at their defaults until set.
    protected Plugin(String pluginID, String name, Long pluginVersion) {
        this.pluginId = pluginID;
        this.name = name;
        this.pluginVersion = pluginVersion;
    }
    
    @Override
    public UUID getId() {
        return id;
    }

    public String getPluginId() {
        return pluginId;
    }

    protected void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public Long getPluginVersion() {
        return pluginVersion;
    }

    protected void setPluginVersion(Long pluginVersion) {
        this.pluginVersion = pluginVersion;
    }
    
    public String getReleaseVersion() {
        return releaseVersion;
    }

    protected void setReleaseVersion(String value) {
        releaseVersion = value;
    }

    public String getPluginHash() {
        return pluginHash;
    }

    protected void setPluginHash(String pluginHash) {
        this.pluginHash = pluginHash;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }
    
    public String getTag() {
        return tag;
    }
    
    protected void setTag(String tag) {
        this.tag = tag;
    }

    public String getDescription() {
        return description;
    }

    protected void setDescription(String description) {
        this.description = description;
    }
    
    public List<PluginCommand> getCommands() {
        // Returns a copy, so changes by callers never reach the persisted collection; edits go
        // through addCommand and removeCommand.
        return new ArrayList<PluginCommand>(commands);
    }
    
    // Linear search that returns the first command whose name equals the argument, or null. The
    // command's name is the receiver, so each command needs a non-null name; a null argument
    // matches nothing.
    public PluginCommand getCommandByName(String name) {
        PluginCommand result = null;
        
        for (PluginCommand command : getCommands()) {
            if (command.getName().equals(name)) {
                result = command;
                break;
            }
        }
        
        return result;
    }
    
    protected void addCommand(PluginCommand command) {
        // Updates only this side; the command's own plugin field, set by its constructor, is what
        // gets stored.
        commands.add(command);
    }

    protected void removeCommand(PluginCommand command) {
        commands.remove(command);
    }

    public PropSheetGroup getPropSheetGroup() {
        return propSheetGroup;
    }

    public PluginCommand getCommandByType(PluginCommandType type) {
        PluginCommand result = null;
        // A null type is rejected with IllegalArgumentException. Otherwise the first command of
        // that type is returned, or null; a command whose type is null never matches, since the
        // argument is the receiver.
        if (type != null) {
            for (PluginCommand command : getCommands()) {
                if (type.equals(command.getType())) {
                    result = command;
                    break;
                }
            }
        }
        else {
            throw new IllegalArgumentException("PluginCommandType is required");
        }
        return result;
    }
    
}
