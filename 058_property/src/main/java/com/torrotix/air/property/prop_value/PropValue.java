package com.torrotix.air.property.prop_value;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Entity representing a propValue in a PropSheet.
 */
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Entity
@Table(name = "ps_prop_value", uniqueConstraints = {
                 @UniqueConstraint(columnNames = { "name", "prop_sheet_id" })
})
public class PropValue 
        extends AbstractEntity<java.util.UUID>
        implements Comparable<PropValue> {

    private static final long serialVersionUID = -6676786342302221908L;

    // Placeholder that getSafeValue returns for secure properties. For a secure property, setValue
    // treats it as "keep the stored value".
    public static final String SECURE_MASK_VALUE = "****";

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "prop_sheet_id", updatable = false)
    PropSheet propSheet;
    
    @NotNull
    @Column(name = "name", updatable = false)
    @Length(min=1, max=256)
    String name;
    
    // setValueProperty keeps only one of value and longValue non-null, splitting them at the same
    // 4000 limit.
    @Column(name = "value")
    @Length(max=4000)
    String value;

    @Lob
    @Column(name = "long_value")
    String longValue;
    
    @Column(name = "label")
    @Length(max=4000)
    String label;
    
    @Lob
    @Column(name = "long_label")
    String longLabel;
    
    @Column(name = "description")
    @Length(max=4000)
    String description;

    @NotNull
    @Column(name = "secure")
    @Type(type = "yes_no")
    Boolean secure = false;

    /** Default constructor for hibernate. */
    protected PropValue() {
    }

    /**
     * Constructor
     * @param name the name of the property
     * @param value the value of the property
     * @param secure whether the property is a secured/password type
     */
    public PropValue(String name, String value, boolean secure) {
        super();
        
        this.id = IDGenerator.createID();
        this.name = name;
        // Secure is set before the value, so a secure property's first stored value is already
        // encrypted.
        this.setSecure(secure);
        this.setValue(value);
    }

    /**
     * Constructor
     * @param name the name of the property
     * @param value the value of the property
     */
    public PropValue(String name, String value) {
        this(name, value, false);
    }
    
    /**
     * Copy constructor. The copy gets a new id and is not bound to any PropSheet.
     * 
     * @param copy
     *            the PropValue to copy
     */
    public PropValue(PropValue copy) {
        super();
        // The copy gets a fresh id and no propSheet. Stored fields are copied as they are, so an
        // encrypted value stays encrypted and no validation runs.
        this.id = IDGenerator.createID();
        this.name = copy.name;
        this.value = copy.value;
        this.longValue = copy.longValue;
        this.label = copy.label;
        this.longLabel = copy.longLabel;
        this.secure = copy.secure;
        this.description = copy.description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UUID getId() {
        return id;
    }
    
    /**
     * @return prop sheet.
     */
    public PropSheet getPropSheet() {
        return propSheet;
    }
    /**
     * @return The name of this property.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The value of this property.
     */
    public String getValue() {
        // longValue wins when it is non-empty. A null result comes back as "", so callers never
        // get null.
        String result = StringUtils.isEmpty(longValue) ? value : longValue;
        
        if (result == null) {
            result = "";
        }
        else {
            try {
                // Only text recognized as encrypted is decrypted. Plain text stored before the
                // property became secure is returned unchanged.
                if (CryptStringUtil.isEncrypted(result)) {
                    result = CryptStringUtil.decrypt(result);
                }
            }
            catch (GeneralSecurityException e) {
                throw new TranslatableException("Error decrypting value", e);
            }
        }

        return result;
    }

    /**
     * @return The raw value of this property, which may be the encrypted value of this property.
     */
    public String getRawValue() {
        // Returns the stored form, which may be ciphertext. setValue uses it to detect an
        // unchanged value.
        String result = value;
        
        if (StringUtils.isEmpty(result)) {
            result = longValue;
        }
        
        return result;
    }

    /**
     * @return The safe value will not contain any secure info, ie secure data is masked as SECURE_MASK_VALUE.
     */
    public String getSafeValue() {
        String result;
        
        // getValue runs even for secure properties, so a decryption failure still throws here.
        result = getValue();
        if (isSecure()) {
            result = SECURE_MASK_VALUE;
        }
        
        return result;
    }
    
    /**
     * @return true if using default value
     */
    public boolean isUsingDefault() {
        boolean result;
        
        result = false;
        
        // Without a PropDef the answer is always false. With one, an empty value counts as using
        // the default.
        PropDef propDef = getPropDef();
        if (propDef != null) {
            String value = getValue();
            if (StringUtils.isEmpty(value)) {
                result = true;
            }
            else {
                result = StringUtils.equals(value, propDef.getDefaultValue());
            }
        }

        return result;
    }

    /**
     * @return The PropDef (fetched from the PropSheetDef) that describes the
     * restrictions and information about this PropValue.
     */
    public PropDef getPropDef() {
        PropDef result;
        
        result = null;
        
        // The result is null until the value is bound to a sheet, and also when the sheet has no
        // definition.
        if (propSheet != null) {
            PropSheetDef propSheetDef = propSheet.getPropSheetDef();
            if (propSheetDef != null) {
                result = propSheetDef.getPropDef(this.name);
            }
        }
        
        return result;
    }

    /**
     * @param value
     *            verify a value for this propValue
     * @return answer
     */
    private boolean isValidValue(String value) {
        boolean result;
        
        result = true;
        
        // With no PropDef, every value is accepted.
        PropDef propDef = getPropDef();
        if (propDef != null) {
            if (!propDef.isValidValue(value)) {
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * @param value The new value for this property.
     */
    public void setValue(String value) {
        if (value == null) {
            throw new TranslatableException("Null value not allowed. Remove the PropValue instead.");
        }
        if (!isValidValue(value)) {
            throw new TranslatableException("Value for property named %s is not valid. "
                    + "Check that it matches any pattern defined by the property definition!", name);
        }
        
        String newValue = null;
        // For a secure property the mask value leaves newValue null, so the stored value stays
        // untouched.
        if (isSecure()) {
            // only set this if it isn't the special masked value
            if (!SECURE_MASK_VALUE.equals(value)) {
                try {
                    newValue = CryptStringUtil.encrypt(value);
                }
                catch (Exception e) {
                    throw new TranslatableException("Error encrypting value", e);
                }
            }
        }
        else {
            newValue = value;
        }

        // This compares against the stored form, which is ciphertext for a secure property. When
        // nothing changed, nothing is written and the sheet is not marked dirty.
        if (newValue != null && !newValue.equals(getRawValue())) {
            setValueProperty(newValue);
            
            if (propSheet != null) {
                propSheet.getPersistenceData().setDirty(true);
            }
        }
    }
    
    /**
     * Set the value property.
     * 
     * @param newValue the value to set, either encrypted or raw
     */
    private void setValueProperty(String newValue) {
        // The length is measured on the stored form, so ciphertext is what counts for secure
        // values. For example, a 4001-character string goes to longValue and value becomes null.
        if (newValue.length() > 4000) {
            this.longValue = newValue;
            this.value = null;
        }
        else {
            this.longValue = null;
            this.value = newValue;
        }
    }
    
    /**
     * @return The label of this property.
     */
    public String getLabel() {
        return StringUtils.isEmpty(longLabel) ? label : longLabel;
    }

    /**
     * @param label The new label for this property.
     */
    public void setLabel(String label) {
        // Labels use the same 4000 split as values. Unlike setValue, this marks the sheet dirty
        // even when the label is unchanged.
        if (label == null) {
            this.longLabel = null;
            this.label = null;
        }
        else if (label.length() > 4000) {
            this.longLabel = label;
            this.label = null;
        }
        else {
            this.label = label;
            this.longLabel = null;
        }
        
        if (propSheet != null) {
            propSheet.getPersistenceData().setDirty(true);
        }        
    }

    /**
     * @return The description of this property.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            The new description for this property.
     */
    public void setDescription(String description) {
        this.description = description;
        if (propSheet != null) {
            propSheet.getPersistenceData().setDirty(true);
        }
    }

    /**
     * @return Whether this is a secured property.
     */
    public Boolean isSecure() {
        // The PropDef can make a property secure even when its own flag is false. The flag alone
        // cannot turn off a secure PropDef.
        Boolean result = Boolean.TRUE.equals(secure);
        
        if (!result) {
            PropDef propDef = getPropDef();
            if (propDef != null) {
                result = propDef.isSecure();
            }
        }
        
        return result;
    }

    /**
     * @param secure The new secure for this property.
     */
    public void setSecure(Boolean secure) {
        if (!ObjectUtil.isEqual(this.secure, secure)) {
            // Read before the flag changes, so the plaintext is captured under the old secure
            // state. Setting it again below then encrypts it.
            String value = getValue();
            this.secure = secure;
            if (secure) {
                setValue(value);
            }
            else {
                // the value is cleared when a property stops being secure
                setValue("");
            }
            if (propSheet != null) {
                propSheet.getPersistenceData().setDirty(true);
            }
        }
    }

    /**
     * @param propSheet the sheet this value belongs to
     */
    public void setPropSheet(PropSheet propSheet) {
        // A value can be bound to a sheet only once.
        if (this.propSheet != null) {
            throw new TranslatableException("Cannot set PropSheet when it has already been set.");
        }
        
        if (!isValidValue(value)) {
            throw new TranslatableException("Value for property named %s is not valid. "
                    + "Check that it matches any pattern defined by the property definition!", name);
        }
        
        this.propSheet = propSheet;
        propSheet.getPersistenceData().setDirty(true);
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(PropValue other) {
        // Names that differ only in case compare as equal.
        return this.name.compareToIgnoreCase(other.name);
    }

}
