package com.torrotix.air.property.prop_def;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * An allowed value for a property definition.
 *
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="propSheetsCache")
@Entity
@Table(name = "ps_prop_def_allowed_value")
public class PropDefAllowedValue extends AbstractEntity<UUID>  {
    private static final long serialVersionUID = 1L;

    /*
     * The properties of the allowed value.
     */
    
    
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    UUID id = IDGenerator.createID();
    
    /**
     * Read-only here; the allowedValues mapping in PropDef writes prop_def_id and index_order.
     */
    @NotNull
    @ManyToOne(optional=false)
    @JoinColumn(name="prop_def_id", insertable=false, updatable=false, nullable=false)
    PropDef propDef;

    /**
     * Must be non-null and 1 to 4000 characters. The constructor does not check this, so
     * violations only surface at validation.
     */
    @NotNull
    @Column(name="value")
    @Length(min=1, max=4000)
    String value = null;

    @Column(name="label")
    @Length(max=256)
    String label = null;
    
    // --------------
    // Constructors
    // --------------
    
    /**
     * Default constructor for Hibernate.
     */
    @SuppressWarnings("unused")
    PropDefAllowedValue() {
    }
    
    /**
     * Constructs a new allowed value.
     * @param propDef the owning property definition
     * @param value the allowed value
     * @param label the label shown for the value
     */
    public PropDefAllowedValue(PropDef propDef, String value, String label) {
        // Stored as given. The position comes from the owning list, not from this object.
        this.propDef = propDef;
        this.value = value;
        this.label = label;
    }
    

    @Override
    public UUID getId() {
        return id;
    }
    
    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }
    
    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

}
