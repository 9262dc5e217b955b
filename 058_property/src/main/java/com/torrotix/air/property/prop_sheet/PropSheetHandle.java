/*
 * Hibernate entity, cached read-write in the propSheetsCache region, that links a prop sheet
 * handle to the prop sheet def it uses, under its own UUID key. The public constructor assigns a
 * fresh id and stores the handle in string form, and equality and hashing depend only on that id.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Handle;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Proxy model element for a prop sheet's unique id.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="propSheetsCache")
@Entity
@Table(name = "ps_prop_sheet_handle")
public class PropSheetHandle extends AbstractEntity<UUID> {
    /*==========  Constants  ==========*/

    private static final long serialVersionUID = -6676786342302221908L;
    public static final String PROP_SHEET_SEPARATOR = "/";

    /*==========  Instance variables  ==========*/

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    /**
     * Holds the Handle's toString output; getHandle builds a new Handle from it on each call, so
     * callers never share a stored Handle object.
     */
    @Column(name = "prop_sheet_handle")
    private String handleString;
    
    @ManyToOne
    @JoinColumn(name = "prop_sheet_def_id")
    private PropSheetDef propSheetDef;
    
    /*==========  Accessors/Mutators  ==========*/

    public UUID getId() {
        return this.id;
    }
    
    public Handle getHandle() {
        return new Handle(this.handleString);
    }
    
    /*==========  Construction  ==========*/
    
    protected PropSheetHandle() {
        // hibernate
    }
    
    public PropSheetHandle(PropSheetDef propSheetDef, Handle handle) {
        this.id = IDGenerator.createID();
        this.propSheetDef = propSheetDef;
        this.handleString = handle.toString();
    }
    
    /*==========  Computation  ==========*/
    
    public boolean equals(Object obj) {
        // Two handles are equal exactly when their ids are equal, whatever their handle strings or
        // defs.
        boolean result = false;
        if (obj instanceof PropSheetHandle) {
            PropSheetHandle other = (PropSheetHandle) obj;
            result = other.getId().equals(this.getId());
        }
        return result;
    }
    
    public int hashCode() {
        int hash = 1;
        // Mixes the class hash with the id hash using the multiply-by-31 scheme, so objects of one
        // class with equal ids hash alike.
        hash = (hash * 31) + this.getClass().hashCode();
        hash = (hash * 31) + this.getId().hashCode();
        return hash;
    }
    
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId();
    }
}
