/*
 * Keeps an ordered, named list of PropDefs that can inherit from a template definition. Lookups by
 * name and the full list fall through the template chain, and a definition's own entries win over
 * inherited ones of the same name. The template and the group can each be referenced in two ways,
 * an id or entity for database objects and a handle for versioned ones; the getters try one form,
 * then the other, through the factory registries. Each mutator marks the persistence data dirty.
 * Adding or removing a definition also sends a created or deleted event when a sender is
 * configured.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefCreatedEvent;
import com.torrotix.air.property.prop_def.PropDefDeletedEvent;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.Session;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The definition of a property sheet: an ordered list of property definitions, optionally
 * extending a template definition. Like PropSheet, it is versioned once its persistence path is
 * set, and otherwise stored in the database.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "propSheetsCache")
@Entity
@Table(name = "ps_prop_sheet_def")
public class PropSheetDef extends AbstractEntity<UUID> implements Persistent {

    private static final long serialVersionUID = -6676786342302221908L;

    /**
     * Not mapped to a column; its path being non-null is what makes isVersioned true.
     */
    @Transient
    private PersistenceData persistenceData = new PersistenceData(this, true);

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id = IDGenerator.createID();

    @Column(name = "name")
    @Length(max = 256)
    String name;

    @Column(name = "description")
    @Length(max = 4000)
    String description;

    /**
     * The PropDef side of prop_sheet_def_id is read-only, so this list writes the column and the
     * order.
     */
    @OneToMany(orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    @IndexColumn(name = "index_order", base = 0)
    @JoinColumn(name = "prop_sheet_def_id", nullable = false)
    List<PropDef> propDefs = new ArrayList<PropDef>();

    /**
     * The handles of versioned sheets that use this definition; PropSheetHandle owns the join
     * column. With cascade ALL and orphan removal, dropping a handle from this set deletes it.
     */
    @OneToMany(mappedBy = "propSheetDef", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    Set<PropSheetHandle> propSheetHandles = new HashSet<PropSheetHandle>();

    /**
     * Ids of database sheets referenced by a versioned definition; kept in its XML only.
     */
    @Transient
    Set<UUID> propSheetIds = new HashSet<UUID>();

    @Column(name = "template_handle")
    String templateHandleString;

    /**
     * Not stored in the database; getTemplate checks it before templateHandleString.
     */
    @Transient
    UUID templatePropSheetDefId;

    /**
     * Used only for a group stored in the database; setPropSheetGroup keeps at most one of this
     * field and propSheetGroupHandle set.
     */
    @ManyToOne
    @JoinColumn(name = "prop_sheet_group_id")
    private PropSheetGroup propSheetGroup;

    /**
     * A versioned group is referenced by handle only.
     */
    @Transient
    Handle propSheetGroupHandle;

    public PropSheetDef() {
    }

    @Override
    public UUID getId() {
        return id;
    }

    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    public boolean isVersioned() {
        return persistenceData.getPath() != null;
    }

    public String getName() {
        return name;
    }

    /**
     * Each setter marks the definition dirty even when the new value equals the old one.
     */
    public void setName(String name) {
        this.name = name;
        persistenceData.setDirty(true);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        persistenceData.setDirty(true);
    }

    /**
     * @return the template definition, found by id or by handle, or null.
     */
    public PropSheetDef getTemplate() {
        // If both the id and the handle string are set, the handle string is ignored.
        PropSheetDef result = null;
        if (templatePropSheetDefId != null) {
            result = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(templatePropSheetDefId);
        }
        else if (templateHandleString != null) {
            result = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(
                    new Handle(templateHandleString));
        }
        return result;
    }

    /**
     * @return the definition of this name, looked up here first and then in the template.
     */
    public PropDef getPropDef(String name) {
        // The template's own getPropDef falls through to its template in turn, so the chain is
        // searched nearest first.
        PropDef result = getDirectPropDef(name);
        if (result == null) {
            PropSheetDef template = getTemplate();
            if (template != null) {
                result = template.getPropDef(name);
            }
        }
        return result;
    }

    public PropDef getDirectPropDef(String name) {
        PropDef result = null;
        // A linear scan that returns the first match; addPropDef keeps the names in this list
        // unique.
        for (PropDef propDef : propDefs) {
            if (propDef.getName().equals(name)) {
                result = propDef;
                break;
            }
        }
        return result;
    }

    /**
     * @return the own definitions in order, followed by the template's that are not overridden.
     */
    public List<PropDef> getPropDefList() {
        // getDirectPropDefList returns a copy, so appending the template's entries leaves propDefs
        // untouched. For example, own [a, b] and template [b, c] give [a, own b, c].
        List<PropDef> result = getDirectPropDefList();
        PropSheetDef template = getTemplate();
        if (template != null) {
            for (PropDef propDef : template.getPropDefList()) {
                // Overriding is decided by name only.
                if (getDirectPropDef(propDef.getName()) == null) {
                    result.add(propDef);
                }
            }
        }
        return result;
    }

    public List<PropDef> getDirectPropDefList() {
        // A copy, so callers cannot reorder or change the mapped list through it.
        return new ArrayList<PropDef>(propDefs);
    }

    public PropDef createPropDef(PropDef.PropDefType type, String name) {
        // The type is set before addPropDef so the definition is complete when the created event
        // is sent.
        PropDef result = new PropDef(this, name);
        result.setType(type);
        addPropDef(result);
        return result;
    }

    public void addPropDef(PropDef propDef) {
        // Only this definition's own list is checked; a name that exists only in the template is
        // accepted and overrides it.
        if (getDirectPropDef(propDef.getName()) != null) {
            throw new TranslatableException(
                    "A PropDef named %s already exists in this PropSheetDef.", propDef.getName());
        }
        propDefs.add(propDef);
        persistenceData.setDirty(true);
        // The event is sent only after the definition has been added, and only when the
        // configuration has a sender.
        EventSender eventSender = PropertyConfiguration.getInstance().getEventSender();
        if (eventSender != null) {
            eventSender.sendEvent(new PropDefCreatedEvent(propDef));
        }
    }

    public void removePropDef(PropDef propDef) {
        // remove returns false for a definition that is not in the list, and then nothing is
        // marked dirty and no event is sent.
        if (propDefs.remove(propDef)) {
            persistenceData.setDirty(true);
            EventSender eventSender = PropertyConfiguration.getInstance().getEventSender();
            if (eventSender != null) {
                eventSender.sendEvent(new PropDefDeletedEvent(propDef));
            }
        }
    }

    /**
     * Moves the definition to the index in the own list; the others keep their order.
     */
    public void movePropDef(PropDef propDef, int index) {
        if (propDefs.remove(propDef)) {
            // Clamped to the end of the list, and the index must not be negative. For example, in
            // [a, b, c], moving a to 5 leaves [b, c] with size 2, so a goes in at min(5, 2) = 2,
            // giving [b, c, a].
            propDefs.add(Math.min(index, propDefs.size()), propDef);
            persistenceData.setDirty(true);
        }
    }

    /**
     * @return the sheets built on this definition that can be reached from it: the database sheets
     *         referring to it and the sheets it references by id or handle.
     */
    public Set<PropSheet> getPropSheetList() {
        Set<PropSheet> result = new HashSet<PropSheet>();
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        // Only database definitions are queried; a versioned definition reaches its sheets through
        // ids and handles alone.
        if (!isVersioned()) {
            result.addAll(factory.getPropSheetsForPropSheetDef(this));
        }
        for (UUID propSheetId : propSheetIds) {
            PropSheet propSheet = factory.getPropSheetForId(propSheetId);
            // Ids and handles that no longer resolve are skipped.
            if (propSheet != null) {
                result.add(propSheet);
            }
        }
        for (PropSheetHandle propSheetHandle : propSheetHandles) {
            PropSheet propSheet = factory.getPropSheetForHandle(propSheetHandle.getHandle());
            if (propSheet != null) {
                result.add(propSheet);
            }
        }
        return result;
    }

    public PropSheetGroup getPropSheetGroup() {
        // A database group wins; the handle is looked up only when no entity is set.
        PropSheetGroup result = propSheetGroup;
        if (result == null && propSheetGroupHandle != null) {
            result = PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupForHandle(propSheetGroupHandle);
        }
        return result;
    }

    public void setPropSheetGroup(PropSheetGroup propSheetGroup) {
        // Both references are cleared first, so passing null removes the group and a new group
        // never leaves the other form set.
        this.propSheetGroup = null;
        this.propSheetGroupHandle = null;
        if (propSheetGroup != null) {
            if (propSheetGroup.isVersioned()) {
                this.propSheetGroupHandle = new Handle(propSheetGroup.getPersistenceData().getPath(), Integer.valueOf(-1));
            }
            else {
                this.propSheetGroup = propSheetGroup;
            }
        }
        persistenceData.setDirty(true);
    }

    /**
     * A definition stored in the database is changed only while the transaction of the session
     * holding it is open; a change made after its commit would be lost.
     */
    public void assertCanModifyIfDbPersistent() {
        SessionLookup sessionLookup = PropertyConfiguration.getInstance().getSessionLookup();
        // The check runs only for a database definition whose session lookup is an active
        // TxManager; in any other case it returns without checking.
        if (!isVersioned() && sessionLookup instanceof TxManager && ((TxManager) sessionLookup).isActive()) {
            Session session = sessionLookup.getSession();
            // It throws only when this very object is attached to the current session and that
            // session's transaction is not active.
            if (session.contains(this) && !session.getTransaction().isActive()) {
                throw new IllegalStateException("PropSheetDef " + id + " can only be modified in a transaction.");
            }
        }
    }
}
