/*
 * Persists one property definition of a property sheet definition: its name, a type kept as a
 * string, display text, a validation regex, a default value, an ordered list of allowed values and
 * optional HTTP or scripted settings. Most setters mark the owning sheet definition's persistence
 * data dirty so the change gets saved. Type and default value both pass through
 * setTypeNameAndDefaultValue. It checks the default against the pattern, encrypts it for SECURE
 * types, stores it in a short column or a LOB depending on length, and publishes a
 * PropDefDefaultValueEvent through the configured EventSender. The type can change only while
 * typeHasBeenSet is false, which only the name constructor arranges, and the first type or default
 * update locks it again.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A definition of a property.
 *
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="propSheetsCache")
@Entity
@Table(
        name = "ps_prop_def",
        uniqueConstraints = {
            @UniqueConstraint(columnNames = {"prop_sheet_def_id", "name"})
        })
public class PropDef extends AbstractEntity<UUID> implements Comparable<PropDef>  {
    private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(PropDef.class);
	// Shown in place of a non-empty secure default by getSafeDefaultValue; when the setter
	// receives exactly this string for a secure property, it keeps the stored secret instead of
	// overwriting it.
	public final static String SECURE_MASK_VALUE = "****";
    
    // Constants are stored by name in the property_type column, so renaming one makes stored rows
    // with the old name load as CUSTOM through internalValueOf.
    public enum PropDefType {
        TEXT,
        TEXTAREA,
        VALIDATION_TEXT,
        PASSWORD,
        CHECKBOX,
        SELECT,
        MULTI_SELECT,
        ORDERED_TAG_MULTI_SELECT,
        SECURE,
        PROP_SHEET_REF,
        CUSTOM,
        HTTP_SELECT,
        HTTP_MULTI_SELECT,
        HTTP_CHECKED_MULTI_SELECT,
        SCRIPTED_SELECT,
        SCRIPTED_MULTI_SELECT,
        SCRIPTED_CHECKED_MULTI_SELECT,
        CHECKED_MULTI_SELECT,
        BUTTON,
        PARAGRAPH,
        DATETIME;
        
        /**
         * Looks up the Enum for a given typeName. Defaults to
         * CUSTOM if not found.
         * @param typeName the typeName
         * @return the type
         */
        static PropDefType internalValueOf(String typeName) {
            try {
                // Enum.valueOf throws IllegalArgumentException for a name with no matching
                // constant, which is mapped to CUSTOM below so such rows still load.
                return valueOf(typeName);
            }
            catch (IllegalArgumentException e) {
                return CUSTOM;
            }
        }

        
        /**
         * @return true if this property type allows multiple values
         */
        public boolean isMultiValued() {
            // Six types count as multi-valued; plain CHECKED_MULTI_SELECT is not among them, so
            // isValidValue matches its whole value as one string instead of splitting on commas.
            return ORDERED_TAG_MULTI_SELECT.equals(this) || 
                   MULTI_SELECT.equals(this) ||
                   HTTP_MULTI_SELECT.equals(this) ||
                   SCRIPTED_MULTI_SELECT.equals(this) ||
                   HTTP_CHECKED_MULTI_SELECT.equals(this) ||
                   SCRIPTED_CHECKED_MULTI_SELECT.equals(this);
        }
        
        /**
         * @return true if this type uses allowed values
         */
        public boolean hasAllowedValues() {
            // Only these three types read the static allowedValues list; HTTP and scripted types
            // get their choices elsewhere and addAllowedValue rejects them.
            return ORDERED_TAG_MULTI_SELECT.equals(this) || 
                   MULTI_SELECT.equals(this) ||
                   SELECT.equals(this);
        }
        
        /**
         * 
         * @return true if the type is a http-based field. 
         */
        public boolean isHttpBased() {
            return HTTP_MULTI_SELECT.equals(this) || HTTP_SELECT.equals(this) || HTTP_CHECKED_MULTI_SELECT.equals(this);
        }
        
        /**
         * 
         * @return true if the type is a scripted based field
         */
        public boolean isScriptedBased() {
            // BUTTON counts as scripted, so it gets a ScriptedPropInfo on demand from
            // getScriptedPropInfo and cannot take allowed values.
            return SCRIPTED_CHECKED_MULTI_SELECT.equals(this) || 
                   SCRIPTED_SELECT.equals(this) || 
                   SCRIPTED_MULTI_SELECT.equals(this) || 
                   BUTTON.equals(this);
        }
    } //end PropDefTypeENUM
    
    public static class PropDefNameComparator implements Comparator<PropDef> {
        public int compare(PropDef property1, PropDef property2) {
            String name1 = property1.getName();
            String name2 = property2.getName();
            int result = 0;
            // A null first name sorts before anything, even another null, which also gives -1;
            // otherwise case is ignored, e.g. "alpha" against "Beta" is negative.
            if (name1 == null) {
                result = -1;
            } else if (name2 == null) {
                result = 1;
            } else {
                result = name1.compareToIgnoreCase(name2);
            }
            return result;
        } 
    }
    
    /*
     * The properties of the property definition.
     */
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    protected UUID id = IDGenerator.createID();
    
    // The join column is neither inserted nor updated from this side, so this field is read-only
    // for persistence here.
    @NotNull
    @ManyToOne(optional=false)
    @JoinColumn(name="prop_sheet_def_id", insertable=false, updatable=false, nullable=false)
    protected PropSheetDef propSheetDef;
    
    @NotNull
    @Column(name="name")
    @Length(min=1, max=256)
    protected String name = null;
    
    @Column(name="description")
    @Length(max=4000)
    protected String description = null;
    
    @Column(name="placeholder")
    @Length(max=4000)
    protected String placeholder = null;
    
    // Holds the enum constant's name and starts as "TEXT"; the transient type field below caches
    // the parsed enum and is rebuilt lazily by getType after loading.
    @Column(name="property_type")
    protected String typeName  = PropDefType.TEXT.toString();

    protected transient PropDefType type;

    @Column(name="label")
    @Length(max=256)
    protected String label = null;
    
    @Column(name="default_value")
    @Length(max=4000)
    protected String defaultValue = null;
    
    @Column(name="default_label")
    @Length(max=4000)
    protected String defaultLabel = null;

    @Column(name="pattern")
    @Length(max=256)
    protected String pattern = null;
    
    // Values longer than 4000 characters, the limit of the short column, go into these LOB fields;
    // the setters keep only one field of each pair non-null.
    @Lob
    @Column(name="long_default_value")
    String longDefaultValue;
    
    @Lob
    @Column(name="long_default_label")
    String longDefaultLabel;

    // The yes_no type stores the Boolean as a Y or N character column.
    @NotNull
    @Column(name="required")
    @Type(type="yes_no")
    protected Boolean required = false;

    @NotNull
    @Column(name="hidden")
    @Type(type="yes_no")
    protected Boolean hidden = false;

    // List order is persisted in index_order starting at 0; with cascade ALL and orphanRemoval,
    // removing an element from this list deletes its row on flush.
    @OneToMany(fetch=FetchType.EAGER, orphanRemoval=true)
    @Cascade({CascadeType.ALL})
    @IndexColumn(
        name="index_order",
        nullable = false,
        base=0
    )
    @JoinColumn(name="prop_def_id", nullable=false)
    protected List<PropDefAllowedValue> allowedValues = new ArrayList<PropDefAllowedValue>();


    // Used to reference another prop sheet definition by id instead of through a relationship.
    //
    @Column(name = "allowed_prop_sheet_def_id")
    @Type(type = "uuid-char")
    protected UUID allowedPropSheetDefReference;

    // Information to define the services used when retrieving content from an HTTP endpoint.
    //

    @OneToOne(mappedBy="propDef", fetch=FetchType.EAGER)
    @Cascade({CascadeType.ALL})
    protected HttpPropInfo httpPropInfo;
    
    // Both info entities own the relationship through their propDef field; the getters below
    // create them lazily for matching types.
    @OneToOne(mappedBy="propDef", fetch=FetchType.EAGER)
    @Cascade({CascadeType.ALL})
    protected ScriptedPropInfo scriptedPropInfo;
    
    /**
     * Default constructor for Hibernate.
     */
    @SuppressWarnings("unused")
    protected PropDef() {
    }
    
    /**
     * Constructs a new property definition.
     * @param propSheetDef the owning property sheet definition
     * @param name the name of the property, which must be unique to the property sheet definition
     */
    public PropDef(PropSheetDef propSheetDef, String name) {
        if (propSheetDef == null) {
            throw new IllegalArgumentException("Property definition requires a property sheet definition");
        }
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Property definition requires a name");
        }
        this.propSheetDef = propSheetDef;
        // Start from the template's default value, if the template defines this property.
        if (propSheetDef.getTemplate() != null && propSheetDef.getTemplate().getPropDef(name) != null) {
            // The template's default comes in already decrypted and is assigned directly,
            // bypassing setTypeNameAndDefaultValue, so no pattern check or event happens for it
            // here.
            this.defaultValue = propSheetDef.getTemplate().getPropDef(name).getDefaultValue();
        }
        this.name = name;
        // The field initializer sets this to true; clearing it lets the first setType, setTypeName
        // or setDefaultValue replace the initial TEXT type.
        this.typeHasBeenSet = false;
    }
    
    /**
     * Constructor used for copy. Not a perfect copy as the id and reference to PropSheetDef will be lost.
     */
    public PropDef(PropSheetDef propSheetDef, PropDef copy) {
        if (propSheetDef == null) {
            throw new IllegalArgumentException("Property definition requires a property sheet definition");
        }
        if (copy == null) {
            throw new IllegalArgumentException("Copying a property definition requires a property definition");
        }
        // The id is not copied: the field initializer has already given this copy a fresh one.
        // typeHasBeenSet keeps its initializer value true, so the copy's type is fixed.
        this.propSheetDef = propSheetDef;
        this.defaultValue = copy.defaultValue;
        this.defaultLabel = copy.defaultLabel;
        this.longDefaultValue = copy.longDefaultValue;
        this.longDefaultLabel = copy.longDefaultLabel;
        this.placeholder = copy.placeholder;
        this.allowedPropSheetDefReference = copy.allowedPropSheetDefReference;
        this.description = copy.description;
        this.hidden = copy.hidden;
        this.label = copy.label;
        this.pattern = copy.pattern;
        this.name = copy.name;
        this.required = copy.required;
        this.typeName = copy.typeName;
        this.type = copy.type;
        
        if (copy.allowedValues != null) {
            this.allowedValues = new ArrayList<PropDefAllowedValue>();
            // Each allowed value is recreated with this definition as owner, keeping the source
            // order and hence the index_order.
            for (PropDefAllowedValue allowedValue : copy.allowedValues) {
                this.addAllowedValue(allowedValue.getValue(), allowedValue.getLabel());
            }
        }
        // Calling the getters on the source first creates an empty info there if its type needs
        // one, so a copy of an HTTP or scripted definition always gets its own info object bound
        // to this definition.
        this.httpPropInfo = copy.getHttpPropInfo() != null ? new HttpPropInfo(this, copy.getHttpPropInfo()) : null;
        this.scriptedPropInfo = copy.getScriptedPropInfo() != null ? new ScriptedPropInfo(this, copy.getScriptedPropInfo()) : null;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return id;
    }
     
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name.
     * @param name the name to set
     */
    public void setName(String name) {
        // Both public constructors set a name, so this only succeeds on an instance from the
        // no-arg constructor whose name is still null.
        if (this.name != null) {
            throw new UnsupportedOperationException("Cannot change the name of a persisted property definition.");
        }
        this.name = name;
        // Marks the owning sheet definition as modified so its persistence layer treats it as
        // needing a save; the other setters do the same.
        propSheetDef.getPersistenceData().setDirty(true);
    }
    

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    
    /**
     * Sets the description.
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    
    /**
     * @return the placeholder
     */
    public String getPlaceholder() {
        return placeholder;
    }
    
    
    /**
     * Sets the placeholder.
     * @param placeholder the placeholder to set
     */
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        propSheetDef.getPersistenceData().setDirty(true);
    }

    
    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }
    
    
    /**
     * Sets the label.
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
        propSheetDef.getPersistenceData().setDirty(true);
    }

    
    /**
     * @return the pattern
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * 
     * @return true if the specified value matches the regex defined by pattern 
     */
    public boolean isValidValue(String value) {
        return isValidValue(value, pattern);
    }
    
    /**
     * @param value - the value(s) you want to validate
     * @param pattern - the regex pattern to test against
     * @return true if the value matches the regex defined by pattern
     */
    private boolean isValidValue(String value, String pattern){
        boolean result = true;
        // An empty pattern or an empty value is always valid, and String.matches needs the whole
        // value to match, e.g. pattern "[0-9]+" rejects "12a".
        if (!StringUtil.isEmpty(pattern) && !StringUtil.isEmpty(value)) {
            if (getType().isMultiValued()) {
                // Each comma-separated part must match on its own: with pattern "[a-z]+", "ab,cd"
                // passes and "ab,C1" fails at "C1". split drops trailing empty parts, so "ab," is
                // checked as just "ab".
                String[] vals = value.split(",");
                for (String val : vals) {
                    if (!val.matches(pattern)) {
                        result = false;
                        break;
                    }
                }
            }
            else {
                result = value.matches(pattern);
            }
        }
        return result;
    }

    /**
     * Sets the pattern.
     * @param pattern the pattern to set
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
        propSheetDef.getPersistenceData().setDirty(true);
    }

    /**
     * @return the defaultValue
     */
    public String getDefaultValue() {
        // A non-empty LOB value wins over the short column; a missing value becomes "" rather than
        // null.
        String result = StringUtil.isEmpty(longDefaultValue) ? defaultValue : longDefaultValue;
        if (result == null) {
            result = "";
        }
        else {
            try {
                // Values without the encryption marker are returned as stored; a
                // GeneralSecurityException is rethrown unchecked.
                if (CryptStringUtil.isEncrypted(result)) {
                    result = CryptStringUtil.decrypt(result);
                }
            }
            catch (GeneralSecurityException e) {
                throw new RuntimeException("Error decrypting value", e);
            }
        }
        return result;
    }

    public String getRawDefaultValue() {
        // The precedence is the reverse of getDefaultValue, nothing is decrypted and the result
        // can be null, so secure values come back in their stored encrypted form.
        String result = defaultValue;
        if (StringUtils.isEmpty(result)) {
            result = longDefaultValue;
        }
        return result;
    }

    public String getSafeDefaultValue() {
        String result = getDefaultValue();
        
        // A secure default "s3cret" is returned as "****", while an empty one stays "" so callers
        // can still tell that no value is set.
        if (isSecure()) {
            if (!StringUtils.isEmpty(result)) {
                result = SECURE_MASK_VALUE;
            }
        }
        return result;
    }
    
    /**
     * Sets the default value.
     * @param value the value to set
     */
    public void setDefaultValue(String value) {
        // Passing the current typeName means only the default can change; on a definition whose
        // type is not yet locked, this call also locks it.
        setTypeNameAndDefaultValue(typeName, value);
    }

    private void setValueProperty(String newValue) {
        // The length is tested on the value as stored, which for secure types is the encrypted
        // text. A 4001-character value goes to longDefaultValue with defaultValue cleared; 4000
        // characters or fewer go the other way.
        if (newValue.length() > 4000) {
            longDefaultValue = newValue;
            defaultValue = null;
        }
        else {
            longDefaultValue = null;
            defaultValue = newValue;
        }
    }
    
    /**
     * @return the default label
     */
    public String getDefaultLabel() {
        // Same column precedence as getDefaultValue, but a missing label stays null and nothing is
        // decrypted.
        return StringUtil.isEmpty(longDefaultLabel) ? defaultLabel : longDefaultLabel;
    }

    public void setDefaultLabel(String defaultLabel) {
        // A null label clears both columns, so neither an old short nor an old long label
        // survives.
        if (defaultLabel == null) {
            this.defaultLabel = null;
            this.longDefaultLabel = null;
        }
        else if (defaultLabel.length() > 4000) {
            this.longDefaultLabel = defaultLabel;
            this.defaultLabel = null;
        }
        else {
            this.defaultLabel = defaultLabel;
            this.longDefaultLabel = null;
        }
    }

    private void sendDefaultValueEvent(String oldValue, String newValue) {
        PropertyConfiguration config = PropertyConfiguration.getInstance();
        EventSender eventSender = config.getEventSender();
        // Without a configured EventSender the event is skipped without error.
        if (eventSender != null) {
            PropDefDefaultValueEvent defaultValueEvent = new PropDefDefaultValueEvent(this, oldValue, newValue);
            eventSender.sendEvent(defaultValueEvent);
        }
    }

    /**
     * @return the allowedValues
     */
    public List<PropDefAllowedValue> getAllowedValues() {
        // Returns a new list holding the same element objects, so adding to or removing from it
        // leaves the persistent list untouched.
        List<PropDefAllowedValue> result = new ArrayList<PropDefAllowedValue>();
        for (PropDefAllowedValue value : allowedValues) {
            result.add(value);
        }
        return result;
    }

    public List<String> getAllowedValueStrings() {
        List<String> result = new ArrayList<String>();
        for (PropDefAllowedValue value : allowedValues) {
            result.add(value.getValue());
        }
        return result;
    }

    public List<String> getAllowedValueLabels() {
        List<String> result = new ArrayList<String>();
        for (PropDefAllowedValue value : getAllowedValues()) {
            // Blank labels are skipped, so positions in this list need not line up with
            // getAllowedValueStrings.
            if (StringUtils.isNotBlank(value.getLabel())) {
               result.add(value.getLabel());
            }
        }
        return result;
    }
    
    public void addAllowedValue(String value, String label) {
        // The check uses the current type, so a definition's type should be set before allowed
        // values are added to it.
        if (this.getType().isHttpBased()) {
            throw new TranslatableException("Cannot set allowed values on HTTP properties.");
        }
        if (this.getType().isScriptedBased()) {
            throw new TranslatableException("Cannot set allowed values on Scripted properties.");
        }
        allowedValues.add(new PropDefAllowedValue(this, value, label));
    }
    
    public boolean removeAllowedValue(PropDefAllowedValue allowedValue) {
        // The sheet is marked dirty even when the value was not in the list and false is returned.
        propSheetDef.getPersistenceData().setDirty(true);
        return allowedValues.remove(allowedValue);
    }
    
    public void removeAllAllowedValues() {
        allowedValues.clear();
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    /**
     * @return the required
     */
    public boolean isRequired() {
        return required;
    }
    
    /**
     * @param required the required to set
     */
    public void setRequired(boolean required) {
        this.required = required;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    public boolean isHidden() {
        return hidden;
    }
    
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        propSheetDef.getPersistenceData().setDirty(true);
    }

    /**
     * @return the type
     */
    public PropDefType getType() {
        if (type == null) {
            // An unknown stored name such as "FOO" yields CUSTOM here while typeName keeps "FOO".
            type = PropDefType.internalValueOf(typeName);
        }
        return type;
    }
    
    
    /**
     * @return the typeName
     */
    public String getTypeName() {
        return typeName;
    }
    
    
    // Starts true for instances built by Hibernate and by the copy constructor; only the name
    // constructor clears it.
    transient boolean typeHasBeenSet = true;
    
    /**
     * Sets the typeName and the default value. The type can only be changed
     * while it has not been set yet.
     */
    private void setTypeNameAndDefaultValue(String typeName, String defaultValue) {
        boolean hasChange = false;
        boolean setDefault = false;
        // Read before any change, already decrypted, so comparisons and the event use plaintext
        // and the event sees the old value.
        String currentDefault = this.getDefaultValue();
        
        if (StringUtils.isBlank(typeName)) {
            throw new IllegalArgumentException("Type is required.");
        }
        
        if (defaultValue == null) {
            // A null default is treated as "", so clearing an already empty default counts as no
            // change.
            defaultValue = "";
        }
        
        if (!this.typeName.equals(typeName)) {
            // Once locked, any different type name, even one that maps to the same enum constant,
            // throws here.
            if (typeHasBeenSet) {
                throw new UnsupportedOperationException("Cannot change the type of a prop def once it has been set. Instead delete the property and recreate it. Changed type of property " + this.getName() + " from " + this.typeName + " to " + typeName);
            }
            this.typeName = typeName;
            type = PropDefType.internalValueOf(typeName);
            // Forces the default to be stored again under the new type, e.g. a switch to SECURE
            // encrypts the existing plaintext default even when the value itself is unchanged.
            setDefault = true;
            hasChange = true;
            typeHasBeenSet = true;
        }
        
        if (!StringUtils.equals(defaultValue, currentDefault) || setDefault) {
            // Validation uses the new type's multi-valued rule and runs before the mask check, so
            // the mask string itself must also pass the pattern.
            if (!isValidValue(defaultValue)) {
                throw new TranslatableException("Value for property definition named '%s' is not valid. Check that it matches any pattern defined by the property definition!", name);
            }
            
            if (isSecure()) {
                // Receiving the mask means keep the stored secret: nothing is written and no event
                // is sent.
                if (!SECURE_MASK_VALUE.equals(defaultValue)) {
                    try {
                        String newValue = CryptStringUtil.encrypt(defaultValue);
                        setValueProperty(newValue);
                        // The event gets the plaintext old and new values, not the encrypted text.
                        sendDefaultValueEvent(currentDefault, defaultValue);
                        hasChange = true;
                    } 
                    catch (Exception e) {
                        // Any exception in the block, including one from sending the event, is
                        // rethrown under this message.
                        throw new RuntimeException("Error encrypting value", e);
                    }
                }
            } else {
                setValueProperty(defaultValue);
                sendDefaultValueEvent(currentDefault, defaultValue);
                hasChange = true;
            }
        }
        // A first call that changes nothing still locks the type and announces the default. For
        // example, setType(TEXT) on a fresh TEXT definition with an empty default reaches only
        // this branch and sends an event from "" to "".
        if (hasChange == false && typeHasBeenSet == false) {
            typeHasBeenSet = true;
            sendDefaultValueEvent(currentDefault, defaultValue);
        }
        
        if (hasChange) {
            if (propSheetDef != null) {
                // The modification check runs only when something actually changed, and before the
                // sheet is marked dirty.
                propSheetDef.assertCanModifyIfDbPersistent();
            }
            propSheetDef.getPersistenceData().setDirty(true);
        }
    }
    
    
    /**
     * Sets the type.
     * @param type the type to set
     */
    public void setType(PropDefType type) {
        // Passing the current default makes the default be stored again under the new type; the
        // lock is then set even when the type did not change.
        setTypeNameAndDefaultValue(type.toString(), this.getDefaultValue());
        typeHasBeenSet = true;
    }
    
    
    /**
     * Sets the typeName.
     * @param typeName the typeName to set
     */
    public void setTypeName(String typeName) {
        setTypeNameAndDefaultValue(typeName, this.getDefaultValue());
        typeHasBeenSet = true;
    }

    
    /**
     * Returns whether this is a secure property.
     */
    public boolean isSecure() {
        // A CUSTOM type from an unrecognized name is not secure, so its default is stored without
        // encryption.
        return PropDefType.SECURE.equals(this.getType());
    }


    
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        // Both public constructors set the owner, so only an instance from the no-arg constructor
        // can take one here.
        if (this.propSheetDef != null) {
            throw new UnsupportedOperationException("Cannot set PropSheetDef when it has already been set.");
        }
        
        this.propSheetDef = propSheetDef;
        propSheetDef.getPersistenceData().setDirty(true);
    }

    
    public PropSheetDef getAllowedPropSheetDef() {
        PropSheetDef allowedPropSheetDef = null;
        if (PropDefType.PROP_SHEET_REF == getType()) {
            // The id is resolved through the registry's factory on every call; other types always
            // get null.
            allowedPropSheetDef =
                PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(allowedPropSheetDefReference);
        }
        return allowedPropSheetDef;
    }
    
    public void setAllowedPropSheetDef(PropSheetDef allowedPropSheetDef) {
        if (PropDefType.PROP_SHEET_REF == getType()) {
            // For other types the argument is ignored and not dereferenced, yet the sheet is still
            // marked dirty.
            allowedPropSheetDefReference = allowedPropSheetDef.getId();
        }
        
        propSheetDef.getPersistenceData().setDirty(true);
    }

    /**
     * If the property is of an HTTP based type, this defines the endpoint
     * and authentication, if any, to use when retrieving the field values.
     * It is created on demand for HTTP based types.
     * @return the HTTP information, or null for other types
     */
    public HttpPropInfo getHttpPropInfo() {
        // The info is created on first access for HTTP types only; for other types the stored
        // field is returned unchanged.
        if (getType().isHttpBased() && httpPropInfo == null) {
            httpPropInfo = new HttpPropInfo(this);
        }
        return httpPropInfo;
    }
    
    public ScriptedPropInfo getScriptedPropInfo() {
        if (getType().isScriptedBased() && this.scriptedPropInfo == null) {
            this.scriptedPropInfo = new ScriptedPropInfo(this);
        }
        return scriptedPropInfo;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(PropDef other) {
        // Lower-casing both names gives a case-insensitive order; the names are assumed to be
        // non-null here.
        return this.name.toLowerCase().compareTo(other.getName().toLowerCase());
    }
}
