package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * This is an entity that represents a set of properties.
 */
@Cache(region = "propSheetsCache", usage = CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(name = "ps_prop_sheet")
public class PropSheet 
    extends AbstractEntity<UUID> 
    implements Persistent {

    private static final long serialVersionUID = -6676786342302221908L;

    /**
     * Joins a PROP_SHEET_REF prop name to the names inside the referenced sheet when flattening.
     * For example, a reference prop "db" pointing at a sheet holding "host" yields the key
     * "db/host".
     */
    public static final String PROP_SHEET_SEPARATOR = "/";
    
    /*
     * Persistence.
     */
    @Transient
    private PersistenceData persistenceData;
    
    /*
     * Fields.
     */
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id;
    
    @Column(name = "name")
    @Length(max = 256)
    String name;
    
    /**
     * These are the prop values that are owned directly by this default prop sheet.
     * Invariant: No two prop values have the same name.
     */
    @OneToMany(mappedBy = "propSheet", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    List<PropValue> propValues;
    
    /**
     * Not persisted. A versioned group is reachable only through this field on the in-memory
     * instance, while an unversioned one goes through the prop_sheet_group_id column.
     */
    @Transient
    Handle propSheetGroupHandle;
    
    @ManyToOne
    @JoinColumn(name = "prop_sheet_group_id")
    private PropSheetGroup propSheetGroup;

    /**
     * At most one of propSheetDefHandleString, propSheetDefId and propSheetDef is set, because
     * setPropSheetDef clears all three before filling one.
     */
    @Column(name = "prop_sheet_def_handle")
    String propSheetDefHandleString;

    @ManyToOne
    @JoinColumn(name = "prop_sheet_def_id")
    private PropSheetDef propSheetDef;
    
    /**
     * Not persisted. It holds a PropSheetDef id only for the life of this instance, set by
     * setPropSheetDef or cached by getPropSheetDef after a handle lookup.
     */
    @Transient
    UUID propSheetDefId;
    
    /*
     * The template handle is persisted as a string.
     */
    @Column(name = "template_handle")
    String templateHandleString;
    
    /**
     * The template follows the same one-of-three rule as the definition: templateHandleString,
     * templatePropSheetId or this column, all cleared together by setTemplate.
     */
    @ManyToOne
    @JoinColumn(name = "template_prop_sheet_id")
    private PropSheet templatePropSheet;

    /**
     * Not persisted, so an id-based template link lasts only as long as this instance.
     */
    @Transient
    UUID templatePropSheetId;
    
    /*
     * Implementation of Persistent
     */
    
    @Override
    public UUID getId() {
        return id;
    }

    /*
     * Methods
     */

    /**
     * This method gets the prop sheet's name.  The name from database is used first,
     * if not available, the name is retrieved from the PropSheetDef associated with
     * this PropSheet. If the PropSheetDef is not available, the name from the 
     * template PropSheet is returned.
     * 
     * @return The name of this PropSheet.
     */
    public String getName() {
        // Resolution order is the stored name, then the definition's name, then the template's
        // name, which recurses up the template chain. Null is returned if none of them gives a
        // name.
        String result = name;
        if (result == null) {
            // Derive the name using the PropSheetDef.
            PropSheetDef propSheetDef = getPropSheetDef();
            if (propSheetDef != null) {
                result = propSheetDef.getName();
            }
        }
        
        if (result == null) {
            // Derive the name from the template
            PropSheet template = getTemplate();
            if (template != null) {
                result = template.getName();
            }
        }
        
        return result;
    }

    /**
     * This method sets the name of the prop sheet.
     * 
     * @param name The name.
     */
    public void setName(String name) {
        this.name = name;
        // persistenceData is created in the constructor, so it is non-null here. Every mutator
        // marks the sheet dirty.
        this.persistenceData.setDirty(true);
    }

    /**
     * This method returns a list of prop values along with inherited prop values.
     * 
     * @return The list of prop values. A empty list is returned if no prop values 
     *         are found. The list is sorted by prop name.
     */
    public List<PropValue> getPropValueList() {
        // Local values shadow inherited ones of the same name. If this sheet has "port" = "8080"
        // and the template has "port" = "80", only the local entry is returned. The template call
        // already merges its own chain, and the result is sorted by PropValue's natural ordering.
        List<PropValue> result = new ArrayList<PropValue>();
        Set<String> propValueNames = new HashSet<String>();
        
        // Add the prop values.
        for (PropValue propVal : this.propValues) {
            result.add(propVal);
            propValueNames.add(propVal.getName());
        }

        // Add the inherited prop values.
        PropSheet template = getTemplate();
        if(template != null) {
            for(PropValue propVal : template.getPropValueList()) {
                if(!propValueNames.contains(propVal.getName())) {
                    result.add(propVal);
                }
            }
        }
        
        // Sort the list by prop name.
        Collections.sort(result);
        
        return result;
    }

    /**
     * This method returns a list of prop values that only owned by this prop sheet.  
     * 
     * @return The list of prop values that only owned by this prop sheet. A empty list 
     *         is returned if there's no prop values in this prop sheet.
     */
    public List<PropValue> getDirectPropValueList() {
        // A copy, so sorting it or changing it never alters the mapped collection.
        List<PropValue> result = new ArrayList<PropValue>(this.propValues);    
        
        // Sort the list by prop name.
        Collections.sort(result);
        
        return result;
    }

    /**
     * This method gets a list of the prop value names.
     * 
     * @return The list of values names. A empty list is returned if there are no
     *         prop values.
     */
    public List<String> getPropValueNames() {
        // Inherited names are not checked against local ones, so a name set both here and on the
        // template appears twice in the result.
        List<String> result = new ArrayList<String>();
        
        // Add the inherited properties. 
        PropSheet template = getTemplate();
        if (template != null) {
            result.addAll(template.getPropValueNames());
        }
        
        // Add local property values.
        for (PropValue propVal : this.propValues) {
            result.add(propVal.getName());
        }
        
        // Sort the list and return.
        Collections.sort(result);
        return result;
    }

    /**
     * This method removes all properties from the property sheet.
     */
    public void clear() {
        // Only entries held in the local list are removed. Values inherited from the template stay
        // on the template and remain visible through the getters.
        List<PropValue> values = getPropValueList();
        for (PropValue value : values) {
            this.propValues.remove(value);
        }
        
        this.persistenceData.setDirty(true);
    }
    
    /**
     * This method returns an map representation of the prop values,
     * with the prop names as keys.  The values of the map are the
     * prop values.
     * 
     * @return A map representing the prop values. A empty map
     *         is returned when there are no prop values.
     */
    public Map<String, String> getPropMap() {
        Map<String, String> properties = new HashMap<String, String>();
        
        // Collect inherited properties.
        PropSheet template = getTemplate();
        if (template != null) {
            // Template values go in first so local values with the same name overwrite them. For
            // example, template "a"="1" and local "a"="2" give "a"="2".
            properties.putAll(template.getPropMap());  
        }
        
        // Collect prop values.
        collectLocalProperties(properties);
        
        return properties;
    }

    /**
     * This method gets a flat map of de-referenced prop values.
     * 
     * @return The map with property reference transformed.
     */
    public Map<String, String> getFlatDereferencedPropMap() {
        // References are resolved with a new DefaultPropSheetResolver.
        return getFlatDereferencedPropMap(new DefaultPropSheetResolver());
    }
    
    /**
     * This method gets a flat map of de-referenced prop values.
     * 
     * @param resolver The PropSheetResolver to resolve PropSheet references.
     * 
     * @return The map with property reference transformed.
     */
    public Map<String, String> getFlatDereferencedPropMap(PropSheetResolver resolver) {
        Map<String, String> properties = new HashMap<String, String>();
        
        // Collect inherited property references and values. 
        PropSheet template = getTemplate();
        if (template != null) {
            // The template is flattened through the no-argument overload, so it uses a
            // DefaultPropSheetResolver rather than the resolver passed in.
            properties.putAll(
                    template.getFlatDereferencedPropMap());
        }
        
        // Collect this property sheet's property references and values.
        PropSheetDef propSheetDef = getPropSheetDef();
        if (propSheetDef != null) {
            // With a definition, only the names it defines are added on top of the inherited map.
            // Local values that have no PropDef are collected only when there is no definition.
            getFlatDerefencedPropMapByPropSheetDef(
                    propSheetDef, properties, resolver);
        }
        else {
            collectLocalProperties(properties);
        }
        
        return properties;
    }
    
    public PropSheet getFlatDereferencedPropSheet() {
        return getFlatDereferencedPropSheet(new DefaultPropSheetResolver());
    }
    
    public PropSheet getFlatDereferencedPropSheet(PropSheetResolver resolver) {
        // Collect inherited property references and values.
        PropSheet propSheet = null;
        PropSheet template = getTemplate();
        if (template != null) {
            propSheet = template.getFlatDereferencedPropSheet();
        } else {
            // At the root of the template chain, flattening starts from a new, empty PropSheet
            // that has a generated ID and no definition.
            propSheet = new PropSheet();
        }
        
        // Collect under-specified properties which have no prop defs.
        collectLocalProperties(propSheet);
        
        // Collect this property sheet's property references and values.
        PropSheetDef propSheetDef = getPropSheetDef();
        if (propSheetDef != null) {
            getFlatDerefencedPropSheetByPropSheetDef(
                    propSheetDef, propSheet, resolver);
        }
        
        return propSheet;
    }
    
    /**
     * Later puts win, so these local values overwrite anything already in the map under the same
     * name.
     */
    private void collectLocalProperties(Map<String, String> properties) {
        // Collect all other properties without the prop def.
        for(PropValue property : this.propValues) {
            properties.put(property.getName(), property.getValue());
        }
    }
    
    private void collectLocalProperties(PropSheet properties) {
        // Collect all other properties without the prop def.
        for(PropValue property : this.propValues) {
            // The target sheet has no definition, so setPropValue would take the secure flag only
            // from an existing entry. The flag is therefore copied explicitly so secure values
            // stay secure.
            properties.setPropValue(property.getName(), property.getValue());
            if (property.isSecure()) {
                properties.getPropValueObject(property.getName()).setSecure(true);
            }
        }
    }
    
    private void getFlatDerefencedPropMapByPropSheetDef(PropSheetDef propSheetDef,
            Map<String, String> properties, PropSheetResolver resolver) {
        // Collect prop values.
        List<PropDef> propDefs = propSheetDef.getPropDefList();
        for (PropDef propDef : propDefs) {
            String propName = propDef.getName();
            // getPropValue falls back to the template chain, so an inherited value counts as this
            // sheet's value here.
            String propValue = getPropValue(propName);

            if (PropDef.PropDefType.PROP_SHEET_REF.equals(propDef.getType())) {
                // Dereference properties
                if (!StringUtils.isEmpty(propValue)) {
                    PropSheet referencedPropSheet =
                            resolver.resolveReference(propValue);
                    // Nested references flatten recursively. For example, "a" pointing to a sheet
                    // with reference "b", which points to a sheet holding "c", gives the key
                    // "a/b/c".
                    Map<String, String> refPropMap =
                            referencedPropSheet.getFlatDereferencedPropMap();

                    // Append values from the reference prop sheet.
                    Iterator<Map.Entry<String, String>> refPropMapIt =
                            refPropMap.entrySet().iterator();
                    while (refPropMapIt.hasNext()) {
                        Map.Entry<String, String> refPropEntry = refPropMapIt.next();
                        String refPropName = propName +
                                PROP_SHEET_SEPARATOR + refPropEntry.getKey();
                        properties.put(refPropName, refPropEntry.getValue());
                    }
                }
            }
            else {
                if (propDef.isHidden()) {
                    // In the map form, hidden props always take the definition default, even when
                    // a value is stored.
                    properties.put(propName, propDef.getDefaultValue());
                }
                else {
                    // If there's no value for what was already inherited,
                    // don't store a blank.
                    if (properties.containsKey(propName)
                            && StringUtils.isEmpty(propValue)) {
                        // continue
                    }
                    else {
                        properties.put(propName, propValue);
                    }
                }
            }
        }
    }
    
    private void getFlatDerefencedPropSheetByPropSheetDef(PropSheetDef propSheetDef,
            PropSheet propSheet, PropSheetResolver resolver) {
        // Collect prop values.
        List<PropDef> propDefs = propSheetDef.getPropDefList();
        for (PropDef propDef : propDefs) {
            String propName = propDef.getName();
            String propValue = getPropValue(propName);

            // Dereference properties
            if (PropDef.PropDefType.PROP_SHEET_REF.equals(propDef.getType())) {
                if (!StringUtils.isEmpty(propValue)) {
                    PropSheet referencedPropSheet =
                            resolver.resolveReference(propValue);
                    PropSheet flatRefPropSheet =
                            referencedPropSheet.getFlatDereferencedPropSheet();

                    // Append values from the reference prop sheet.
                    for (PropValue refPropValue : flatRefPropSheet.getPropValueList()) {
                        // Values from the flattened reference are copied under the same prefix as
                        // in the map form, and their secure flag is carried over.
                        String refPropName = propName +
                                PROP_SHEET_SEPARATOR + refPropValue.getName();
                        propSheet.setPropValue(refPropName, refPropValue.getValue());
                        if (refPropValue.isSecure()) {
                            propSheet.getPropValueObject(refPropName).setSecure(true);
                        }
                    }
                }
                // Unlike the map form, the reference prop itself is kept under its own name,
                // holding the reference string. A null value removes it.
                propSheet.setPropValue(propName, propValue);
            }
            else {
                if (propDef.isHidden()) {
                    // make sure there is a value even if the hidden values aren't sent
                    if (StringUtils.isNotBlank(propValue)) {
                        propSheet.setPropValue(propName, propValue);
                    }
                    else {
                        propSheet.setPropValue(propName, propDef.getDefaultValue());
                    }
                }
                else {
                    // If there's no value for what was already inherited,
                    // don't store a blank.
                    if (!StringUtils.isNotEmpty(propSheet.getPropValue(propName))
                            || !StringUtils.isEmpty(propValue)) {
                        propSheet.setPropValue(propName, propValue);
                    }
                }
            }
            
            // Runs after the value is set, so a secure definition also secures values copied in
            // from the template or from the local pass.
            if (propDef.isSecure()) {
                // mark any inherited prop values as secure if there's a secure prop def
                PropValue propValueObject = propSheet.getPropValueObject(propName);
                if (propValueObject != null) {
                    propValueObject.setSecure(true);
                }
            }
        }
    }

    /**
     * This method returns a prop value object with the give name.
     * 
     * @param name The name of the prop value.
     * 
     * @return The prop value with the given name. Null is returned 
     *         if the prop value is not found.
     */
    public PropValue getPropValueObject(String name) {
        PropValue result = null;
        // Returns the first match only; the no-duplicate-name invariant on propValues makes it the
        // single entry. Only local values are searched, never the template.
        for (PropValue prop : this.propValues) {
            if(prop.getName().equals(name)) {
                result = prop;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * This method gets the value of the prop value with the given name.
     * 
     * @param name The name.
     * 
     * @return The value of the prop value. Null is returned if the property
     *         is not found.
     */
    public String getPropValue(String name) {
        String result = null;
        PropValue propValueObject = getPropValueObject(name);
        if (propValueObject != null) {
            result = propValueObject.getValue();
        }
        
        PropSheet template = getTemplate();
        // A local entry whose value is null does not hide the template's value; the lookup falls
        // through to the template.
        if(template != null && result == null) {
            result = template.getPropValue(name);
        }
        
        return result;
    }

    public String getSafePropValue(String name) {
        String result = null;
        PropValue propValueObject = getPropValueObject(name);
        if (propValueObject != null) {
            result = propValueObject.getSafeValue();
        }
        
        PropSheet template = getTemplate();
        // Uses the same fallback as getPropValue, calling getSafeValue at each level.
        if (template != null && result == null) {
            result = template.getSafePropValue(name);
        }
        
        return result;
    }
    
    /**
     * This method adds a prop value to this prop sheet. A TranslatableException
     * is thrown if there is already a prop value with the given name.
     * 
     * @param propValue The prop value to be added.
     * 
     * @throws TranslatableException Thrown when a prop value 
     *                               with the same name exists.
     */
    public void addPropValue(PropValue propValue) {
        
        // Make sure the prop value doesn't belong to another prop sheet already.
        PropSheet propValuePropSheet = propValue.getPropSheet();
        // A value already owned by this sheet passes this check, but then fails the name check
        // below if it is already in the list.
        if (propValuePropSheet != null && !propValuePropSheet.equals(this)) {
            throw new TranslatableException(
                    "PropValue %s belongs to a different PropSheet already.", 
                    new Object[] {propValue});
        }
        
        // Check to see if a prop value with the same name exists in this prop sheet.
        String name = propValue.getName();
        // Enforces the unique-name invariant of propValues.
        if (this.getPropValueObject(name) != null) {
            throw new TranslatableException(
                    "A PropValue named %s already exists in this PropSheet.", 
                    new Object[] {name});
        }
        
        // Set the prop sheet on the prop value.
        if (propValuePropSheet == null) {
            propValue.setPropSheet(this);
        }
        
        this.propValues.add(propValue);
        
        this.persistenceData.setDirty(true);
    }

    /**
     * This method sets a prop value on this prop sheet.
     * The secure flag is derived from the PropDef object if
     * a related one exists for this prop.
     * 
     * @param name  The name of the prop value to be set.
     * @param value The value of the prop value to set.
     * 
     * @return The PropValue object that was modified.
     */
    public PropValue setPropValue(String name, String value) {
        
        PropValue property = getPropValueObject(name);
        
        // A null value removes the local entry. For a name with no local entry, nothing changes,
        // yet the sheet is still marked dirty and null is returned.
        if((value == null) && (property != null)) {
            this.propValues.remove(property);
        } else if (value != null) {
            // Try to get the secure flag for the property value.
            boolean secure = false;
            // The definition's secure flag wins over the existing entry's flag.
            PropDef propDef = getPropDef(name);
            if (propDef != null) {
                secure = propDef.isSecure();
            }
            else if (property != null) {
                secure = property.isSecure();
            }
            
            // For a secure prop, the literal "****" leaves an existing entry untouched, including
            // its value and flag. With no local entry, secure can only come from the definition,
            // so a new secure entry is created holding the definition default.
            if (secure && "****".equals(value)) {
                if (property == null) {
                    if (propDef != null && propDef.isSecure()) {
                        if ("****".equals(value)) {
                            property = new PropValue(name, propDef.getDefaultValue(), true);
                            addPropValue(property);
                        }
                    }
                }
            } else {
                // In this branch the secure flag is reset from the definition or from the previous
                // entry, so a plain value written to a secure name stays secure.
                if (property != null) {
                    property.setValue(value);
                }
                else {
                    // The entry is attached to this sheet before its value is set.
                    property = new PropValue(name, "");
                    addPropValue(property);
                    property.setValue(value);
                }
                
                // Set the secure flag.
                property.setSecure(secure);
            }
        }
        
        this.persistenceData.setDirty(true);
        
        return property;
    }

    /**
     * This gets the PropDef object associated with the PropValue if 
     * one exists.
     * 
     * @param name The name of the PropDef.
     * 
     * @return The PropDef with the given name on the associated 
     *         PropSheetDef.  Null is returned if no PropDef
     *         is found.
     */
    private PropDef getPropDef(String name) {
        PropDef result = null;
        
        PropSheetDef propSheetDef = getPropSheetDef();
        if (propSheetDef != null) {
            result = propSheetDef.getPropDef(name);
        }
        
        return result;
    }

    /**
     * This method sets the prop values.
     * 
     * @param propValues The prop values to be set
     */
    public void setPropValues(Map<String, String> propValues) {
        // A null or empty map clears every local value rather than leaving the sheet unchanged.
        if(propValues != null && !propValues.isEmpty()) {
            // Identify the prop value names that are not part of the map.
            // These will be cleared since the goal is to set all prop values.
            List<String> missedPropValNames = new ArrayList<String>();
            missedPropValNames.addAll(getPropValueNames());
            
            // Set the prop values that were found in the map.
            for(Map.Entry<String, String> propValue : propValues.entrySet()) {
                setPropValue(propValue.getKey(), propValue.getValue());
                // Every occurrence of the name is removed from the list of names.
                missedPropValNames.removeAll(Collections.singleton(propValue.getKey()));
            }
            
            // Remove all prop values that were not part of the map.
            for(String name : missedPropValNames) {
                // A null value removes the local entry. Names that exist only on the template have
                // no local entry and are left as they are.
                setPropValue(name, null);
            }
        } else {
            clear();
        }
    }
    
    public void removePropValue(PropValue propValue) {
        this.propValues.remove(propValue);
        this.persistenceData.setDirty(true);
    }
    
    /**
     * This method sets a secure prop value to this prop sheet
     * and marks the secure flag.
     * 
     * @param name  The name of the prop value to be set.
     * @param value The value of the prop value to set.
     * 
     * @return The PropValue object that was modified.
     */
    public PropValue setSecurePropValue(String name, String value) {
        
        PropValue property = getPropValueObject(name);
        
        if (property != null) {
            if (value == null) {
                this.propValues.remove(property);
                // Unversioned prop sheets need the prop value deleted
                // from the session explicitly.
                if (!isVersioned()) {
                    // Needs an open session from PropertyConfiguration's session lookup.
                    PropertyConfiguration config = PropertyConfiguration.getInstance();
                    Session session = config.getSessionLookup().getSession();
                    session.delete(property);
                }
            }
            else {
                // An existing entry becomes secure even if it was not secure before.
                property.setSecure(true);
                property.setValue(value);
            }
        }
        else if (value != null) {
            // Unlike setPropValue, no PropDef is consulted here, and the new entry is always
            // secure.
            property = new PropValue(name, value);
            property.setSecure(true);
            this.addPropValue(property);
        }
        
        this.persistenceData.setDirty(true);
        
        return property;
    }
    
    /**
     * This method gets the prop sheet definition.
     * 
     * @return The prop sheet definition. Null is returned if no prop sheet definition
     *         could be found.
     */
    public PropSheetDef getPropSheetDef() {
        // Lookup order is the mapped entity, then the transient id, then the handle string, then
        // the template's definition. Each later step runs only if the earlier ones gave null.
        PropSheetDef result = null;
        
        // Get the prop sheet definition from the database.
        if (this.propSheetDef != null) {
            result = this.propSheetDef;
        }
        else if (this.propSheetDefId != null) {
            result = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(
                    this.propSheetDefId);
        }
        
        // Get the prop sheet definition from the prop sheet definition handle.
        if (result == null && propSheetDefHandleString != null) {
            Handle handle = new Handle(propSheetDefHandleString);
            result = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
            if (result != null) {
                // Caches the id so later calls on this instance use the id lookup before the
                // handle.
                propSheetDefId = result.getId();
            }
        }

        // Check to see if the template has a prop sheet definition.
        if (result == null) {
            PropSheet template = getTemplate();
            if (template != null) {
                // Get the prop sheet definition from the template.
                result = template.getPropSheetDef();
            }
        }
        
        return result;
    }

    /**
     * This method sets the prop sheet definition.
     * 
     * @param propSheetDef The prop sheet definition to set.
     */
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        setPropSheetDef(propSheetDef, false);
    }
    
    /**
     * This method sets the prop sheet definition.
     * 
     * @param propSheetDef The prop sheet definition to set.
     */
    public void setPropSheetDef(PropSheetDef propSheetDef, boolean useSpecificVersion) {
        // Clear references.
        this.propSheetDefHandleString = null;
        // Clearing all three first keeps only one kind of reference set. A null argument leaves
        // the sheet with no definition of its own, so getPropSheetDef falls back to the template.
        this.propSheetDefId = null;
        this.propSheetDef = null;
        
        if (propSheetDef != null) {
            // Set the appropriate field.
            if (propSheetDef.isVersioned()) {
                // The stored version is -1 unless useSpecificVersion asks for the definition's
                // relative version.
                int version = -1;
                if (useSpecificVersion) {
                    version = propSheetDef.getPersistenceData().getRelativeVersion();
                }
                // Persist the prop sheet definition handle 
                // of the newly assigned prop sheet definition
                Handle propSheetDefHandle = new Handle(
                        propSheetDef.getPersistenceData().getPath(), 
                        Integer.valueOf(version));
                this.propSheetDefHandleString = propSheetDefHandle.toString();
            }
            else if (this.isVersioned()) {
                // Unversioned object cannot reference versioned ones directly.
                this.propSheetDefId = propSheetDef.getId();
            }
            else {
                // Add unversioned references directly.
                this.propSheetDef = propSheetDef;
            }
        }
        
        this.persistenceData.setDirty(true);
    }

    public PropSheetGroup getPropSheetGroup() {
        // Only the mapped group or the transient handle is consulted. There is no template
        // fallback for groups.
        PropSheetGroup result = null;
        
        // Get the prop sheet group from the database.
        if (this.propSheetGroup != null) {
            result = this.propSheetGroup;
        }
        
        // Get the prop sheet group from the prop sheet group handle.
        else if (this.propSheetGroupHandle != null) {
            result = PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupForHandle(
                    this.propSheetGroupHandle);
        }

        return result;
    }

    public void setPropSheetGroup(PropSheetGroup propSheetGroup) {
        // Clear old references.
        this.propSheetGroupHandle = null;
        this.propSheetGroup = null;
        
        if (propSheetGroup != null) {
            // Handle versioned objects.
            if (propSheetGroup.isVersioned()) {
                // Always stores version -1, since groups have no specific-version option.
                Handle propSheetGroupHandle =
                        new Handle(propSheetGroup.getPersistenceData().getPath(), Integer.valueOf(-1));
                this.propSheetGroupHandle = propSheetGroupHandle;
            }
            else {
                this.propSheetGroup = propSheetGroup;
            }
        }
        
        this.persistenceData.setDirty(true);
    }

    /**
     * This method gets the template prop sheet.
     * 
     * @return The template prop sheet. Null is returned if not found.
     */
    public PropSheet getTemplate() {
        PropSheet result = null;
        // Neither the id lookup nor the handle lookup is cached, so each call goes to
        // PropSheetFactoryRegistry again. Methods that call getTemplate repeatedly repeat the
        // lookup.
        if (this.templatePropSheet != null) {
            result = this.templatePropSheet;
        }
        else if (templatePropSheetId != null) {
            result = PropSheetFactoryRegistry.getFactory().getPropSheetForId(templatePropSheetId);
        }
        else if (this.templateHandleString != null) {
            Handle handle = new Handle(this.templateHandleString);
            result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
        }
        
        return result;
    }

    /**
     * This method sets the template prop sheet.
     * 
     * @param templatePropSheet THe template prop sheet
     */
    public void setTemplate(PropSheet templatePropSheet) {
        setTemplate(templatePropSheet, false);
    }
    
    /**
     * This method sets the template prop sheet.
     * 
     * @param templatePropSheet THe template prop sheet
     */
    public void setTemplate(PropSheet templatePropSheet, boolean useSpecificVersion) {
        // Clear old references.
        this.templateHandleString = null;
        this.templatePropSheetId = null;
        // Same scheme as setPropSheetDef: a versioned template is stored by handle string, an
        // unversioned one by id when this sheet is versioned, and otherwise by direct mapping.
        this.templatePropSheet = null;
        
        if (templatePropSheet != null) {
            // Handle versioned objects.
            if (templatePropSheet.isVersioned()) {
                int version = -1;
                if (useSpecificVersion) {
                    version = templatePropSheet.getPersistenceData().getRelativeVersion();
                }
                // Persist the template handle of the newly assigned template prop sheet.
                Handle templatePropSheetHandle = new Handle(
                        templatePropSheet.getPersistenceData().getPath(), 
                        Integer.valueOf(version));
                this.templateHandleString = templatePropSheetHandle.toString();
            }
            else if (this.isVersioned()) {
                // Unversioned object cannot reference versioned ones directly.
                this.templatePropSheetId = templatePropSheet.getId();
            }
            else {
                // Add unversioned references directly.
                this.templatePropSheet = templatePropSheet;
            }
        }
        
        this.persistenceData.setDirty(true);
    }
    
    /*
     * Getters/Setters
     */
    
    /**
     * Versioned is defined by whether or not the persistence path has been set.
     */
    public boolean isVersioned() {
        // The path is the only test, so a sheet built by the constructor stays unversioned until
        // its persistence data gets a path.
        return (this.persistenceData.getPath() != null);
    }

    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    /* 
     * Constructors
     */

    /**
     * This constructor is for JPA.
     */
    public PropSheet() {
        // Created first because every setter marks persistenceData dirty.
        this.persistenceData = new PersistenceData(this, true);
        
        // Each new instance gets a fresh id. For loaded rows, JPA field access overwrites it.
        this.id = IDGenerator.createID();
        
        // Starts empty so the getters never see a null list on a new sheet.
        this.propValues = new ArrayList<PropValue>();
    }

    public void setDefaultPropertiesFromPropSheetDef() {
        // Needs a definition reachable from this sheet or its template chain; with none, the loop
        // throws NullPointerException.
        PropSheetDef psDef = getPropSheetDef(); 
        for (PropDef propDef : psDef.getPropDefList()) {
            String value = propDef.getDefaultValue();
            
            // if PW property we need to set the default value using setSecurePropValue()
            // so it doesn't store as clear text.
            if ( null != value && ((value.equals("") && propDef.isRequired()) == false) ) {
                if (propDef.isSecure()) {
                    // Secure defaults go through setSecurePropValue so the entry is always marked
                    // secure, whatever setPropValue would derive.
                    setSecurePropValue(propDef.getName(), value);
                }
                else {
                    setPropValue(propDef.getName(), value);
                }
            }
        }
    }
    
    /**
     * If the property is still using the default property, 
     * then we need to update to the new default property value in the updated prop def.
     * 
     * @param psd The updated prop sheet definition.
     */
    public void updateFromPropSheetDef(PropSheetDef psd) {
        PropSheet ps = this;
        for (PropDef pd : psd.getPropDefList()) {
            String propName = pd.getName();
            String value = pd.getDefaultValue();
            boolean secure = pd.isSecure();
            // Only local entries count, so a value inherited from the template does not stop the
            // default from being written here.
            PropValue pv = ps.getPropValueObject(propName);
            if (pv != null) {
                // Entries that are not using the default keep their value.
                if (pv.isUsingDefault()) {
                    if (secure) {
                        ps.setSecurePropValue(propName, value);
                    }
                    else {
                        ps.setPropValue(propName, value);
                    }
                }
                // no other value updates to do...
            }
            else {
                // didn't exist before, so do it.
                if (secure) {
                    // A null default makes both setters a no-op here, since no entry exists.
                    ps.setSecurePropValue(propName, value);
                }
                else {
                    ps.setPropValue(propName, value);
                }
            }
        }
    }

}
