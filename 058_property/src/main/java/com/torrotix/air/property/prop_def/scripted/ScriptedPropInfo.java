/*
 * Holds the stored settings of one scripted value source and ties them to a single PropDef; the
 * unique constraint on prop_def_id allows at most one row per definition. Rows are kept in the
 * read-write second-level cache region "propSheetsCache". Each instance gets its id on creation
 * rather than from the database. Apart from the id and the owning definition, every field is a
 * plain string with a getter and setter, so the rules on what they contain lie with the code that
 * reads them.
 */
package com.torrotix.air.property.prop_def.scripted;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Where a scripted property type (SCRIPTED_*, BUTTON) gets its values: a script source of a data
 * source type with its arguments, and the paths to the values and labels in its output.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="propSheetsCache")
@Entity
@Table(name = "ps_scripted_prop_info", uniqueConstraints =
    {@UniqueConstraint(columnNames = {"prop_def_id"})})
public class ScriptedPropInfo extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    // The id is assigned as the object is built, so a new instance has a usable id before it is
    // saved; "uuid-char" stores it as text.
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    protected UUID id = IDGenerator.createID();

    // With updatable set to false, an update never rewrites prop_def_id, so the owning definition
    // is fixed by the first insert; there is no setter for it.
    @OneToOne
    @JoinColumn(name = "prop_def_id", updatable = false)
    protected PropDef propDef;

    @Column(name = "data_source_type")
    protected String dataSourceType;

    // Mapped as a large object so a script source is not limited to an ordinary column length.
    @Lob
    @Column(name = "source")
    protected String source;

    @Column(name = "arguments")
    protected String arguments;

    // The Java name differs from the column: formatName is stored as data_format.
    @Column(name = "data_format")
    protected String formatName;

    @Column(name = "base_path")
    protected String basePath;

    @Column(name = "value_path")
    protected String valuePath;

    @Column(name = "label_path")
    protected String labelPath;

    // Needed by JPA to build loaded rows; propDef stays null until Hibernate fills it.
    public ScriptedPropInfo() {
    }

    public ScriptedPropInfo(PropDef propDef) {
        this.propDef = propDef;
    }

    // Copies every setting but the id, so the result is a separate row with its own fresh id,
    // attached to the given definition instead of the copied one.
    public ScriptedPropInfo(PropDef propDef, ScriptedPropInfo copy) {
        this.propDef = propDef;
        this.dataSourceType = copy.dataSourceType;
        this.source = copy.source;
        this.arguments = copy.arguments;
        this.formatName = copy.formatName;
        this.basePath = copy.basePath;
        this.valuePath = copy.valuePath;
        this.labelPath = copy.labelPath;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public PropDef getPropDef() {
        return propDef;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getFormatName() {
        return formatName;
    }

    public void setFormatName(String formatName) {
        this.formatName = formatName;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getValuePath() {
        return valuePath;
    }

    public void setValuePath(String valuePath) {
        this.valuePath = valuePath;
    }

    public String getLabelPath() {
        return labelPath;
    }

    public void setLabelPath(String labelPath) {
        this.labelPath = labelPath;
    }
}
