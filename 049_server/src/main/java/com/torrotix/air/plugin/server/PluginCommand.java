/*
 * Persists one command of a plugin in pl_plugin_command, where the owning plugin plus the command
 * name must be unique. Each command links to its plugin, which keeps the inverse list, and owns a
 * property sheet definition created with it and cascaded on save and delete. It stores the command
 * type by enum name, an optional validation script as a language plus body, and a post-processing
 * script. setDescription keeps the command's description and its sheet definition's description
 * the same.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandType;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="pl_plugin_command",  uniqueConstraints = {
        @UniqueConstraint(columnNames = { "plugin_id", "name" })
})
public class PluginCommand extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id = UUID.randomUUID();

    /**
     * The name of this plugin command.
     */
    @Column(name = "name")
    @Length(max = 256)
    private String name = null;

    /**
     * The description of this plugin command.
     */
    @Column(name = "description")
    @Length(max = 4000)
    private String description = null;

    /**
     * The plugin that owns this command.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "plugin_id")
    private Plugin plugin;
    
    // The enum constant's name is stored, so reordering constants leaves stored rows valid, while
    // renaming one does not.
    @Column(name="command_type")
    @Enumerated(EnumType.STRING)
    private PluginCommandType type;

    /**
     * The language of the script to validate properties in this command, or <code>null</code> if this command does not have a validation script.
     */
    @Column(name = "validation_script_lang")
    @Length(max = 32)
    private String validationScriptLanguage;
    
    // Unbounded script text, read together with validationScriptLanguage.
    @Lob
    @Column(name="validation_script_content")
    private String validationScriptContent;
    
    /**
     * The post processing script of this command.
     */
    @Lob
    @Column(name = "post_processing_script")
    private String postProcessingScript;

    @NotNull
    @ManyToOne
    @Cascade( { org.hibernate.annotations.CascadeType.ALL } )
    @JoinColumn(name = "prop_sheet_def_id", updatable = false)
    private PropSheetDef propSheetDef = new PropSheetDef();

    // No-argument constructor that Hibernate uses when loading rows.
    private PluginCommand() {
    }
    
    
    // Does not add itself to the plugin's command list; same-package code must also call
    // Plugin.addCommand to keep the two in step.
    public PluginCommand(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public UUID getId() {
        return id;
    }
    
    public Plugin getPlugin() {
        return plugin;
    }

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getDescription() {
        return description;
    }
    
    protected void setDescription(String description) {
        this.description = description;
        // Copies the text into the sheet definition as well, so both describe the command the same
        // way; setName makes no such copy.
        this.propSheetDef.setDescription(description);
    }
    
    public PluginCommandType getType() {
        return type;
    }
    
    protected void setType(PluginCommandType type) {
        this.type = type;
    }
    
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }
    
    public String getValidationScriptLanguage() {
        return validationScriptLanguage;
    }
    
    public void setValidationScriptLanguage(String value) {
        this.validationScriptLanguage = value;
    }
    
    public String getValidationScriptContent() {
        return validationScriptContent;
    }
    
    public void setValidationScriptContent(String value) {
        this.validationScriptContent = value;
    }

    public String getPostProcessingScript() {
        return postProcessingScript;
    }
    
    public void setPostProcessingScript(String value) {
        this.postProcessingScript = value;
    }
}
