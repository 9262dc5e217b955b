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
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Property definition row in ps_prop_def. The name is unique within one property sheet definition,
 * and rows are held in the read-write second-level cache region "propSheetsCache".
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="propSheetsCache")
@Entity
@Table(name="ps_prop_def",
       uniqueConstraints={ @UniqueConstraint( columnNames={"prop_sheet_def_id","name"}) } )
public class PropDef extends AbstractEntity<UUID>
    implements Comparable<PropDef> {
    
    private static final long serialVersionUID = 1L;
    
    // Shown in place of a secure default value. Passing this exact string back to setDefaultValue
    // on a secure definition is treated as "keep the current value".
    public static final String SECURE_MASK_VALUE = "****";
    
    /******************************************************************************
     *                                                                            *
     *                          Public Inner Classes                              *
     *                                                                            *
     ******************************************************************************/
    
    public enum PropDefType {
        TEXT,
        TEXTAREA,
        VALIDATION_TEXT,
        PASSWORD,
        CHECKBOX,
        SELECT,
        MULTI_SELECT,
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
        PARAGRAPH;

        /**
         * Internal method to translate a String to a PropDefType. If the String was an old
         * value that no longer exists this method will return CUSTOM.
         * 
         * @param typeName  The String name of the PropDefType.
         * @return PropDefType that represents the String value or CUSTOM.
         */
        static PropDefType internalValueOf(String typeName) {
            // Unknown names map to CUSTOM instead of throwing. A null name is not caught, because
            // Enum.valueOf throws NullPointerException for null.
            PropDefType result = null;
            try {
                result = valueOf(typeName);
            }
            catch (IllegalArgumentException e) {
                result = PropDefType.CUSTOM;
            }
            
            return result;
        }
        
        /**
         * Determine whether this property type can have multiple values
         * 
         * @return boolean whether this type is a multi type
         */
        public boolean isMultiValued() {
            // Only these five types count as multi-valued. Plain CHECKED_MULTI_SELECT is not in
            // this set.
            return (MULTI_SELECT.equals(this)) || 
                   (HTTP_MULTI_SELECT.equals(this)) ||
                   (SCRIPTED_MULTI_SELECT.equals(this)) ||
                   (HTTP_CHECKED_MULTI_SELECT.equals(this)) ||
                   (SCRIPTED_CHECKED_MULTI_SELECT.equals(this));
        }
        
        /**
         * Determine whether this type of property has defined allowed values
         * 
         * @return boolean whether this type of property has defined allowed values
         */
        public boolean hasAllowedValues() {
            // Only SELECT and MULTI_SELECT count here, although addAllowedValue accepts any type
            // that is neither HTTP- nor scripted-based.
            return (MULTI_SELECT.equals(this)) ||
                (SELECT.equals(this));
        }

        public boolean isHttpBased() {
            return (HTTP_MULTI_SELECT.equals(this)) || (HTTP_SELECT.equals(this)) || (HTTP_CHECKED_MULTI_SELECT.equals(this));
        }

        public boolean isScriptedBased() {
            // BUTTON counts as scripted, so it gets a ScriptedPropInfo and rejects allowed values.
            return (SCRIPTED_CHECKED_MULTI_SELECT.equals(this)) || SCRIPTED_SELECT.equals(this) || SCRIPTED_MULTI_SELECT.equals(this) || BUTTON.equals(this);
        }
    }

    // Case-insensitive name order. When the first name is null the result is -1, before the second
    // name is checked.
    public static class PropDefNameComparator implements Comparator<PropDef> {
        @Override
        public int compare(PropDef property1, PropDef property2) {
            String name1 = property1.getName();
            String name2 = property2.getName();
            int result = 0;
            if (name1 == null) {
                result = -1;
            }
            else if (name2 == null) {
                result = 1;
            }
            else {
                result = name1.compareToIgnoreCase(name2);
            }
            return result;
        }
    }

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    protected UUID id = IDGenerator.createID();

    // insertable and updatable are false, so Hibernate never writes prop_sheet_def_id from this
    // field. The mapping is read-only here.
    @NotNull
    @ManyToOne(optional=false)
    @JoinColumn(name="prop_sheet_def_id",
                insertable=false,
                updatable=false,
                nullable=false)
    protected PropSheetDef propSheetDef;

    @NotNull
    @Column(name="name")
    @Length(min=1,max=256)
    protected String name = null;

    @Column(name="description")
    @Length(max=4000)
    protected String description = null;

    @Column(name="placeholder")
    @Length(max=4000)
    protected String placeholder = null;

    // Persisted form of the type. The transient type field is derived from it, and setType and
    // setTypeName keep both in step.
    @Column(name="property_type")
    protected String typeName = PropDefType.TEXT.toString();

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

    // Column that stores the default value when it is longer than 4000 chars
    @Lob
    @Column(name="long_default_value")
    String longDefaultValue;

    // Column that stores the default label when it is longer than 4000 chars
    @Lob
    @Column(name="long_default_label")
    String longDefaultLabel;

    @NotNull
    @Column(name="required")
    @Type(type="yes_no")
    protected Boolean required = false;

    @NotNull
    @Column(name="hidden")
    @Type(type="yes_no")
    protected Boolean hidden = false;

    // Stored in list order through index_order, starting at 0. orphanRemoval means an element
    // dropped from this list is deleted from its table.
    @OneToMany(fetch=FetchType.EAGER,
               orphanRemoval=true)
    @Cascade({CascadeType.ALL})
    @IndexColumn(name="index_order", nullable=false,base=0)
    @JoinColumn(name="prop_def_id",nullable=false)
    protected List<PropDefAllowedValue> allowedValues = new ArrayList<PropDefAllowedValue>();

    // Only the id is stored. getAllowedPropSheetDef resolves it through the factory registry on
    // every call.
    @Column(name="allowed_prop_sheet_def_id")
    @Type(type="uuid-char")
    protected UUID allowedPropSheetDefReference;

    // mappedBy makes HttpPropInfo the owning side. The foreign key lives on its table, and saves
    // cascade from this definition.
    @OneToOne(mappedBy = "propDef", fetch=FetchType.EAGER)
    @Cascade({CascadeType.ALL})
    protected HttpPropInfo httpPropInfo;

    @OneToOne(mappedBy = "propDef", fetch=FetchType.EAGER)
    @Cascade({CascadeType.ALL})
    protected ScriptedPropInfo scriptedPropInfo;
    
    /******************************************************************************
     *                                                                            *
     *                              Constructors                                  *
     *                                                                            *
     ******************************************************************************/
    
    protected PropDef() {
        super();
    }

    /**
     * Makes a new empty property definition.
     * @param propSheetDef The property sheet definition that contains this property definition.
     * Must not be null.
     * @param name The name of the property on the property sheet. Must not be blank.
     */
    public PropDef(PropSheetDef propSheetDef, String name) {
        super();
        
        if (propSheetDef == null) {
            throw new IllegalArgumentException("Property definition requires a property sheet definition");
        }
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Property definition requires a name");
        }
        
        this.propSheetDef = propSheetDef;
        // A new definition inherits the template's default for the same name. Both stored columns
        // are copied as they are, so an encrypted default stays encrypted. It is assigned directly, without the
        // pattern check, event or dirty marking that setDefaultValue performs.
        if (propSheetDef.getTemplate() != null && propSheetDef.getTemplate().getPropDef(name) != null) {
            this.defaultValue = propSheetDef.getTemplate().getPropDef(name).defaultValue;
            this.longDefaultValue = propSheetDef.getTemplate().getPropDef(name).longDefaultValue;
        }
        this.name = name;
    }
    
    /**
     * Makes a copy of a property definition.
     * @param propSheetDef The property sheet definition that the property belongs to.
     * Must not be null.
     * @param copy The property definition to make a copy of. Must not be null.
     */
    public PropDef(PropSheetDef propSheetDef, PropDef copy) {
        super();
        
        if (propSheetDef == null) {
            throw new IllegalArgumentException("Property definition requires a property sheet definition");
        }
        if (copy == null) {
            throw new IllegalArgumentException("Copying a property definition requires a property definition");
        }
        
        this.propSheetDef = propSheetDef;
        // Raw field copy, so an encrypted default stays in its encrypted form.
        this.defaultValue = copy.defaultValue;
        this.defaultLabel = copy.defaultLabel;
        this.longDefaultValue = copy.longDefaultValue;
        this.longDefaultLabel = copy.longDefaultLabel;
        this.description = copy.description;
        this.hidden = copy.hidden;
        this.label = copy.label;
        this.pattern = copy.pattern;
        this.name = copy.name;
        this.placeholder = copy.placeholder;
        this.allowedPropSheetDefReference = copy.allowedPropSheetDefReference;
        this.required = copy.required;
        this.typeName = copy.typeName;
        // type must be set before the loop below, because addAllowedValue checks getType() and
        // throws for HTTP and scripted types.
        this.type = copy.type;

        if (copy.allowedValues != null) {
            this.allowedValues = new ArrayList<PropDefAllowedValue>();
            for (PropDefAllowedValue allowedValue : copy.allowedValues) {
                // New PropDefAllowedValue objects owned by this definition are created. The copy's
                // elements are not shared.
                addAllowedValue(allowedValue.getValue(), allowedValue.getLabel());
            }
        }

        // getHttpPropInfo on the copy creates an info object for HTTP types when none exists, so
        // an HTTP-typed copy always gets its own HttpPropInfo.
        this.httpPropInfo = copy.getHttpPropInfo() != null ? new HttpPropInfo(this, copy.getHttpPropInfo()) : null;
        this.scriptedPropInfo = copy.getScriptedPropInfo() != null ? new ScriptedPropInfo(this, copy.getScriptedPropInfo()) : null;
    }
    
    /******************************************************************************
     *                                                                            *
     *                            Instance Methods                                *
     *                                                                            *
     ******************************************************************************/
    
    @Override
    public UUID getId() {
        return id;
    }
    
    /**
     * Gets the property sheet definition that contains this property definition. 
     * @return the property sheet definition that contains this property definition. 
     * May be null, but it is invalid.
     */
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }
    
    /**
     * Gets the name of this property definition.
     * @return the name of this property definition. Should not be blank, but may be.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name of the property. It must not be blank.
     * @param name The name of the property. Must not be blank.
     */
    public void setName(final String name) {
        // The name can only be set once. Both public constructors set it, so only an instance from
        // the no-argument constructor can take a name here. Like the other setters, this needs
        // propSheetDef to be set, because it marks that sheet definition dirty.
        if (this.name != null) {
            throw new UnsupportedOperationException("Cannot change the name of a persisted property definition.");
        }
        this.name = name;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    /**
     * Gets the description of the property's purpose.
     * @return the description of the property's purpose. May be blank or null.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of the property's purpose.
     * @param description The description of the property's purpose.
     */
    public void setDescription(final String description) {
        this.description = description;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    /**
     * Gets the placeholder of the property.
     * @return the placeholder of the property.
     */
    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Sets the placeholder of the property.
     * @param placeholder The placeholder of the property.
     */
    public void setPlaceholder(final String placeholder) {
        this.placeholder = placeholder;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    /**
     * Gets the user-facing name of the property. May be blank or null.
     * @return the user-facing name of the property. May be blank or null.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the user-facing name of the property.
     * @param label The user-facing name of the property. May be blank or null.
     */
    public void setLabel(final String label) {
        this.label = label;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    /**
     * Gets the pattern that can be used to check the value of the property.
     * @return the pattern that can be used to check the value of the property. May be blank or null.
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Checks that a value is allowed by <code>pattern</code>.
     * @param value The value to check.
     * @return If the value matches the pattern or if no pattern is set, <code>true</code>. 
     * Otherwise, <code>false</code>.
     */
    public boolean isValidValue(final String value) {
        return isValidValue(value, pattern);
    }

    /**
     * Checks that a value is allowed by a string pattern
     * @param value value to check
     * @param pattern the regular expression to match against
     * @return true if the value matches the pattern, or if the pattern or value is empty. false otherwise
     */
    private boolean isValidValue(final String value, final String pattern) {
        // Empty pattern or empty value always passes, so required is not enforced here.
        // String.matches must match the whole value: with pattern "[0-9]+", "123" passes and "12a"
        // fails. A malformed pattern throws PatternSyntaxException.
        boolean result = true;
        if (!StringUtil.isEmpty(pattern) && (!StringUtil.isEmpty(value))) {
            result = value.matches(pattern);
        }
        return result;
    }
    
    /**
     * Sets the pattern that can be used to check the value of the property.
     * @param pattern The pattern that can be used to check the value of the property.
     * May be blank or null.
     */
    public void setPattern(final String pattern) {
        this.pattern = pattern;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    /**
     * Gets the default value of the property. An encrypted stored value is
     * decrypted. Null values are said to be an empty string.
     * 
     * @return the default value of the property. May be blank.
     * It will never be null.
     */
    public String getDefaultValue() {
        // A non-empty long column wins over the short column. Stored encrypted text is decrypted,
        // and a decryption failure becomes a RuntimeException.
        String result = StringUtil.isEmpty(this.longDefaultValue) ? this.defaultValue : longDefaultValue;
        
        if (result == null) {
            result = "";
        }
        else {
            // decrypt stored values that are encrypted
            try {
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

    /**
     * Gets the default value of the property. It's the encrypted value if the type is secure. This
     * should be used by backend code only - to get actual value please use getDefaultValue instead.
     * 
     * @return returns the default value for the property. May return null.
     */
    public String getRawDefaultValue () {
        // Checks the short column first and then the long one. setValueProperty leaves at most one
        // column non-null, so the order only matters when the short column holds an empty string.
        String result = this.defaultValue;
        if (StringUtils.isEmpty(result)) {
            result = this.longDefaultValue;
        }

        return result;
    }

    /**
     * Gets the default value of the property. This will mask the value of the
     * property if this property type is Secure. This method should normally
     * not be used except when displaying the default value of the property
     * definition.
     * 
     * @return the default value of the property. May be blank.
     * It will never be null.
     */
    public String getSafeDefaultValue() {
        // Masked for secure types even when the default is empty.
        String result = this.getDefaultValue();
        if (this.isSecure()) {
            result = SECURE_MASK_VALUE;
        }
        
        return result;
    }
    
    /**
     * Sets the default values of the property. This will encrypted the value if
     * the property is currently Secure. If the property is currently Secure and
     * the value is SECURE_MASK_VALUE it will not change the current value.
     * 
     * @param value The default value or <code>null</code>.
     * @throws TranslatableException If setting the value would violate the property definition pattern. 
     */
    public void setDefaultValue(String value) {
        // Null becomes an empty string, which always passes the pattern check below.
        if (value == null) {
            value = "";
        }
        
        // The plain value is checked before any encryption. The mask string is checked too, so a
        // pattern that rejects "****" also blocks keeping a secure value.
        if (!isValidValue(value)) {
            throw new TranslatableException("Value for property definition named '%s' is not valid. Check that it matches any pattern defined by the property definition!", new Object[] {this.name});
        }
        
        String currentDefault = getDefaultValue();

        // Compared against the decrypted current value. An equal value changes nothing, sends no
        // event and does not mark the sheet definition dirty.
        if (!value.equals(currentDefault)) {
            String newValue = null;
            
            if (isSecure()) {
                if (!SECURE_MASK_VALUE.equals(value)) {
                    try {
                        newValue = CryptStringUtil.encrypt(value);
                    }
                    catch (Exception e) {
                        throw new RuntimeException("Error encrypting value", e);
                    }
                }
                else {
                    // the masked value keeps the current value
                    newValue = StringUtils.defaultString(getRawDefaultValue());
                }
            }
            else {
                // if old value is encrypted, it will be replaced here.
                newValue = value;
            }
            setValueProperty(newValue);
            
            // The old value is the decrypted one. The new value is the stored short column, which
            // holds the encrypted text for secure types and is null when the value went to the
            // long column.
            sendDefaultValueEvent(currentDefault, this.defaultValue);
            // Unlike the other setters, this one tolerates a missing sheet definition.
            if (propSheetDef != null) {
                 propSheetDef.getPersistenceData().setDirty(true);
            }
        }
    }

    // Exactly one of the two columns ends up non-null. A 4000-character value goes to the short
    // column and a 4001-character value to the long one. For secure types the length tested is
    // that of the encrypted text.
    private void setValueProperty(String newValue) {
        // if the value length is greater than 4000 use a different column
        if (newValue.length() > 4000) {
            this.longDefaultValue = newValue;
            this.defaultValue = null;
        }
        else {
            this.longDefaultValue = null;
            this.defaultValue = newValue;
        }
    }

    /**
     * Gets the default label of the property.
     * 
     * @return the default label of the property. May be blank or null.
     */
    public String getDefaultLabel() {
        String result = StringUtil.isEmpty(this.longDefaultLabel) ? this.defaultLabel : longDefaultLabel;
        
        return result;
    }

    /**
     * Sets the default label of the property.
     * @param value The label.
     */
    public void setDefaultLabel(final String value) {
        // Same 4000-character split as the default value. Null clears both columns. The sheet
        // definition is not marked dirty here.
        if (value == null) {
            this.defaultLabel = null;
            this.longDefaultLabel = null;
        }
        else if (value.length() > 4000) {
            // if the label length is greater than 4000 use a different column
            this.longDefaultLabel = value;
            this.defaultLabel = null;
        }
        else {
            this.defaultLabel = value;
            this.longDefaultLabel = null;
        }
    }

    /**
     * Send an event indicating that the default value has changed.
     * 
     * @param oldValue the property definition's old default value
     * @param newValue the property definition's new default value.
     */
    private void sendDefaultValueEvent(String oldValue, String newValue) {
        PropertyConfiguration config = PropertyConfiguration.getInstance();
        EventSender eventSender = config.getEventSender();
        // Without a configured event sender, the change is not announced.
        if (eventSender != null) {
            PropDefDefaultValueEvent defaultValueEvent =
                new PropDefDefaultValueEvent(this, oldValue, newValue);
            eventSender.sendEvent(defaultValueEvent);
        }
    }
    
    /**
     * Gets the allowed values for the property. This would only be applicable
     * for certain types: Select, Multi-Select, maybe Checked Multi-Select
     * 
     * @return the allowed values for the property. May be an empty list.
     */
    public List<PropDefAllowedValue> getAllowedValues() {
        // Returns a new list, so adding to or removing from it does not change this definition.
        // Use addAllowedValue and removeAllowedValue instead.
        List<PropDefAllowedValue> result = new ArrayList<PropDefAllowedValue>();
        for (PropDefAllowedValue value : this.allowedValues) {
            result.add(value);
        }
        
        return result;
    }
    
    
    /**
     * Returns a list of all the values of the allowed values. May contain blanks or nulls.
     * @return the list of allowed values.
     */
    public List<String> getAllowedValueStrings() {
        List<String> result = new ArrayList<String>();
        for (PropDefAllowedValue value : this.allowedValues) {
            result.add(value.getValue());
        }

        return result;
    }

    /**
     * Returns a list of all the non-blank labels of the allowed values.
     * @return the list of allowed values labels.
     */
    public List<String> getAllowedValueLabels() {
        List<String> result = new ArrayList<String>();
        for (PropDefAllowedValue value : this.getAllowedValues()) {
            if (StringUtils.isNotBlank(value.getLabel())) {
                result.add(value.getLabel());
            }
        }

        return result;
    }
    
    /**
     * Adds an allowed value for the property.
     * @param value The allowed value. Must not be blank or null.
     */
    public void addAllowedValue(String value, String label) {
        // The type is checked only at call time. Values added earlier stay when the type later
        // changes. Duplicates are not rejected.
        if (this.getType().isHttpBased()) {
            throw new TranslatableException("Cannot set allowed values on HTTP properties.", new Object[0]);
        }
        if (this.getType().isScriptedBased()) {
            throw new TranslatableException("Cannot set allowed values on Scripted properties.", new Object[0]);
        }
        this.allowedValues.add(new PropDefAllowedValue(this, value, label));
    }
    
    /**
     * Removes an allowed value for the property.
     * @param allowedValue The allowed value to remove. May be null or blank, since if it is not set it cannot be removed.
     * @return true if the value was removed, false otherwise.
     */
    public boolean removeAllowedValue(final PropDefAllowedValue allowedValue) {
        // The sheet definition is marked dirty even when nothing was removed.
        propSheetDef.getPersistenceData().setDirty(true);
        return this.allowedValues.remove(allowedValue);
    }
    
    /**
     * Removes all allowed values.
     */
    public void removeAllAllowedValues() {
        this.allowedValues.clear();
        propSheetDef.getPersistenceData().setDirty(true);
    }

    /**
     * Gets whether or not this property is required to have any value. Does not imply that the 
     * value is the default, just that a property with this name must be set to some value. 
     * @return whether or not this property is required to have any value
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Sets whether or not this property is required to have any value. 
     * @param required whether or not this property is required to have any value
     */
    public void setRequired(final boolean required) {
        this.required = required;
        propSheetDef.getPersistenceData().setDirty(true);
    }

    /**
     * Gets whether or not this property is hidden from the UI. 
     * @return whether or not this property is hidden from the UI
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets whether or not this property is hidden from the UI.
     * @param hidden whether or not this property is hidden from the UI
     */
    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    /**
     * Gets the type of property this is.
     * @return the type of property this is. Will not be null.
     */
    public PropDefType getType() {
        // type is transient, so after loading from the database only typeName is set. The enum is
        // derived on first use.
        if (type == null) {
            type = PropDefType.internalValueOf(typeName);
        }
        
        return type;
    }
    
    /**
     * Gets the name of the type of property this is. 
     * @return the name of the type of property this is.
     */
    public String getTypeName() {
        return typeName;
    }
    
    /**
     * Sets the type of the property.
     * @param type The type of the property. Must not be null.
     */
    public void setType(final PropDefType type) {
        if (type == null) {
            throw new IllegalArgumentException("Type is required.");
        }
        this.type = type;
        this.typeName = type.toString();
        propSheetDef.getPersistenceData().setDirty(true);
    }

    /**
     * Sets the type name of the property. May not be null or blank.
     * @param typeName The name of the type of the property. Must not be blank.
     */
    public void setTypeName(final String typeName) {
        // An unknown name is kept as given, but type becomes CUSTOM, so getTypeName can differ
        // from getType().name(). The sheet definition is not marked dirty here.
        if (StringUtils.isBlank(typeName)) {
            throw new IllegalArgumentException("Type is required.");
        }
        this.typeName = typeName;
        this.type = PropDefType.internalValueOf(typeName);
    }
    
    /**
     * Gets whether this property is secure.
     * @return whether this property is secure.
     */
    public boolean isSecure() {
        return PropDefType.SECURE.equals(getType());
    }

    /**
     * Sets the property sheet definition.
     * @param propSheetDef The property sheet definition for this property. Must not be null.
     * @throws UnsupportedOperationException if the property sheet definition has already been set
     */
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        // The owner can be set only once. Passing null stores null and then throws
        // NullPointerException when marking it dirty.
        if (this.propSheetDef != null) {
            throw new UnsupportedOperationException("Cannot set PropSheetDef when it has already been set.");
        }
        this.propSheetDef = propSheetDef;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    /**
     * Gets the property sheet definition that defines what properties are allowed on selected property sheets.
     * @return The property sheet definition that defines what properties are allowed on selected property sheets.
     * Null unless this is a Property Sheet Reference type.
     */
    public PropSheetDef getAllowedPropSheetDef() {
        PropSheetDef allowedPropSheetDef = null;
        // Null for every other type, even when a reference id is stored.
        if (PropDefType.PROP_SHEET_REF == getType()) {
            allowedPropSheetDef = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(allowedPropSheetDefReference);
        }
        return allowedPropSheetDef;
    }
    
    /**
     * Sets the property sheet definition that defines what properties are allowed on selected property sheets.
     * @param allowedPropSheetDef The property sheet definition that defines what properties are allowed on selected property sheets. 
     * Must not be null. And it is only used with the Property Sheet Reference type.
     */
    public void setAllowedPropSheetDef(PropSheetDef allowedPropSheetDef) {
        // For other types the argument is ignored, but the sheet definition is still marked dirty.
        // For PROP_SHEET_REF a null argument throws NullPointerException.
        if (PropDefType.PROP_SHEET_REF == getType()) {
            allowedPropSheetDefReference = allowedPropSheetDef.getId();
        }
        propSheetDef.getPersistenceData().setDirty(true);
    }

    /**
     * Returns the HTTP info object for this property definition, creating it
     * for HTTP-based types when missing.
     * @return the HTTP information for this property definition, or null if none
     * has been set and this property definition is not for a HTTP property.
     */
    public HttpPropInfo getHttpPropInfo() {
        // A getter call can create a new HttpPropInfo for HTTP types. It is saved along with this
        // definition through the cascade.
        if (getType().isHttpBased() && httpPropInfo == null) {
            httpPropInfo = new HttpPropInfo(this);
        }

        return httpPropInfo;
    }

    public ScriptedPropInfo getScriptedPropInfo() {
        // Creates a ScriptedPropInfo on demand for scripted types, BUTTON included.
        if (getType().isScriptedBased() && scriptedPropInfo == null) {
            scriptedPropInfo = new ScriptedPropInfo(this);
        }

        return scriptedPropInfo;
    }
    
    /******************************************************************************
     *                                                                            *
     *                          Interface Implementations                         *
     *                                                                            *
     ******************************************************************************/
    
	@Override
	public int compareTo(PropDef other) {
	    // Lower-cases with the default locale. Unlike PropDefNameComparator, a null name on either
	    // side throws NullPointerException.
	    return name.toLowerCase().compareTo(other.getName().toLowerCase());
	}
}
