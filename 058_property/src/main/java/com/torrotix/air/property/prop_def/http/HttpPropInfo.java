package com.torrotix.air.property.prop_def.http;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.lookup.PropSheetHelpersLookup;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Cached in the propSheetsCache region with read-write concurrency. The unique constraint on
 * prop_def_id allows at most one HTTP settings row per property definition.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="propSheetsCache")
@Entity
@Table(name = "ps_http_prop_info", uniqueConstraints = 
    {@UniqueConstraint(columnNames = {"prop_def_id"})})
public class HttpPropInfo 
        extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    public static enum HttpDataFormat {
        JSON,
        XML
    }

    public static enum HttpAuthenticationType {
        BASIC,
        OAUTH
    }

    // Assigned at construction, so a new instance has a key before it is saved.
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    protected UUID id = IDGenerator.createID();

    // The join column is not updatable, so reassigning propDef on a persisted row does not move it
    // to another definition in the database.
    @NotNull
    @OneToOne(optional = false)
    @JoinColumn(name = "prop_def_id", updatable = false)
    protected PropDef propDef = null;

    @NotNull
    @Column(name = "url")
    protected String url = null;

    @Column(name = "username")
    protected String username = null;

    // Holds the encrypted form of a non-empty password; null or empty values are stored as given.
    @Column(name = "password")
    protected String password = null;
    
    @NotNull
    @Column(name = "data_format")
    protected String formatName = HttpDataFormat.JSON.toString();

    // Not persisted. It is rebuilt from formatName on first use, so formatName is the value of
    // record.
    protected transient HttpDataFormat format;
    
    @NotNull
    @Column(name = "data_auth_type")
    protected String authenticationType = HttpAuthenticationType.BASIC.toString();
    // Not persisted. It is rebuilt from authenticationType on first use.
    protected transient HttpAuthenticationType httpAuthenticationType;
    
    @Column(name = "base_path")
    protected String basePath = null;
    
    @Column(name = "value_path")
    protected String valuePath = null;
    
    @Column(name = "label_path")
    protected String labelPath = null;
    
    @Column(name = "resolve_http_url")
    protected String resolveHttpValuesUrl = null;

    public HttpPropInfo() {
    }

    public HttpPropInfo(PropDef propDef) {
        this.propDef = propDef;
    }

    /**
     * Constructor copying the settings of another HttpPropInfo.
     *
     * @param copy HttpPropInfo
     */
    public HttpPropInfo(PropDef propDef, HttpPropInfo copy) {
        this.propDef = propDef;
        
        basePath  = copy.basePath;
        valuePath  = copy.valuePath;
        labelPath  = copy.labelPath;
        url = copy.url;
        resolveHttpValuesUrl = copy.resolveHttpValuesUrl;
        username = copy.username;
        
        // The stored password is decrypted and passed back through setPassword, which encrypts it
        // again. A decryption failure surfaces as an unchecked TranslatableException.
        try {
            setPassword(CryptStringUtil.decrypt(copy.getPassword()));
        }
        catch (GeneralSecurityException e) {
            throw new TranslatableException("Unable to copy HTTP property's password", 
                    e, new Object[] {});
        }
        
        // The setters keep the transient enums and the string columns in step. An unknown
        // authentication name on the source fails here.
        setFormat(copy.getFormat());
        setAuthenticationType(copy.getAuthenticationType());
    }
    @Override
    public UUID getId() {
        return this.id;
    }

    /**
     * Returns the owning propdef.
     *
     * @return PropDef
     */
    public PropDef getPropDef() {
        return propDef;
    }

    /**
     * Sets the owning propdef.
     *
     * @param propDef PropDef
     */
    public void setPropDef(PropDef propDef) {
        this.propDef = propDef;
        // A propDef without a prop sheet def is stored without marking anything dirty.
        if (this.propDef.getPropSheetDef() != null) {
            setDirty();
        }
    }

    /**
     * Returns the url to the xml/json file.
     *
     * @return String
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the url link to the xml/json file.
     *
     * @param url String
     */
    public void setUrl(String url) {
        this.url = url;
        setDirty();
    }
    
    /**
     * Returns the username that will be used with the HTTP service.
     * 
     * @return The username for the HTTP service.
     */
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
        setDirty();
    }
    
    /**
     * Returns the password that will be used with the HTTP service.
     * 
     * @return The password for the HTTP service.
     */
    public String getPassword() {
        return password;
    }
    
    /**
     * Sets the password for a HTTP service.
     * 
     * @param password The password for the HTTP service.
     * @throws GeneralSecurityException
     */
    public void setPassword(String password) throws GeneralSecurityException {
        // Null or empty clears the password without encryption. The literal "****" leaves the
        // stored value unchanged, so a masked value sent back keeps the existing password. The
        // object is marked dirty in every case.
        if (StringUtil.isEmpty(password)) {
            this.password = password;
        }
        else if (!password.equals("****")) {
            this.password = CryptStringUtil.encrypt(password);
        }
        setDirty();
    }
    
    /**
     * Returns the HttpDataFormat of the external data service.
     * 
     * @return The HttpDataFormat.
     */
    public HttpDataFormat getFormat() {
        // Parses lazily. valueOf throws IllegalArgumentException unless formatName is exactly JSON
        // or XML.
        if (format == null) {
            format = HttpDataFormat.valueOf(formatName);
        }
        return format;
    }
    
    /**
     * Returns the name of the HttpDataFormat of the external data service.
     * 
     * @return The HttpDataFormat name.
     */
    public String getFormatName() {
        return formatName;
    }
    
    /**
     * Sets the HttpDataFormat for the external data service.
     * 
     * @param format The HttpDataFormat.
     */
    public void setFormat(HttpDataFormat format) {
        // Null is rejected before anything changes; the enum and its name are then updated
        // together.
        if (format == null) {
            throw new IllegalArgumentException("Data format is required.");
        }
        this.format = format;
        formatName = format.toString();
        setDirty();
    }
    
    /**
     * Sets the format name for the external data service.
     * 
     * @param formatName The format name.
     */
    public void setFormatName(String formatName) {
        // Blank names are rejected. Names other than JSON or XML make valueOf throw
        // IllegalArgumentException.
        if (StringUtils.isBlank(formatName)) {
            throw new IllegalArgumentException("Format name is required.");
        }
        format = HttpDataFormat.valueOf(formatName);
        this.formatName = formatName;
        setDirty();
    }
    
    /**
     * Returns the HttpAuthenticationType of the external data service.
     * 
     * @return The HttpAuthenticationType.
     */
    public HttpAuthenticationType getHttpAuthenticationType() {
        // Same lazy parse as getFormat; only BASIC and OAUTH are accepted.
        if (httpAuthenticationType == null) {
            httpAuthenticationType = HttpAuthenticationType.valueOf(authenticationType);
        }
        return httpAuthenticationType;
    }
    
    /**
     * Returns the name of the HttpAuthenticationType of the external data service.
     * 
     * @return The HttpAuthenticationType name.
     */
    public String getAuthenticationType() {
        return authenticationType;
    }
    
    /**
     * Sets the HttpAuthenticationType for the external data service.
     * 
     * @param httpAuthenticationType The HttpAuthenticationType.
     */
    public void setHttpAuthenticationType(HttpAuthenticationType httpAuthenticationType) {
        if (httpAuthenticationType == null) {
            throw new IllegalArgumentException("Http Authentication type is required.");
        }
        this.httpAuthenticationType = httpAuthenticationType;
        authenticationType = httpAuthenticationType.toString();
        setDirty();
    }
    
    /**
     * Sets the authentication type name for the external data service.
     * 
     * @param authenticationType The authentication type name.
     */
    public void setAuthenticationType(String authenticationType) {
        if (StringUtils.isBlank(authenticationType)) {
            throw new IllegalArgumentException("Authentication type is required.");
        }
        
        // The failure is rethrown with the offending name in the message, e.g. "NTLM is not a
        // supported Authentication type."
        try {
            httpAuthenticationType = HttpAuthenticationType.valueOf(authenticationType);
        }
        catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(authenticationType + " is not a supported Authentication type.");
        }
        this.authenticationType = authenticationType;
        setDirty();
    }
    
    /**
     * Returns the json/xml path to the array or list of json objects.
     *
     * @return String
     */
    public String getBasePath() {
        return basePath;
    }

    /**
     * Sets the json/xml path to the array or list of json objects.
     *
     * @param path String
     */
    public void setBasePath(String path) {
        this.basePath = path;
        setDirty();
    }
    
    /**
     * Returns the json or xml path to the values to get.
     *
     * @return String
     */
    public String getValuePath() {
        return valuePath;
    }

    /**
     * Sets the json or xml path to the values (e.g. <code>configuration.value</code>).
     *
     * @param path String
     */
    public void setValuePath(String path) {
        this.valuePath = path;
        setDirty();
    }
    

    /**
     * Returns the json or xml path to the labels.
     *
     * @return String
     */
    public String getLabelPath() {
        return labelPath;
    }

    /**
     * Sets the json or xml path to the labels (e.g. <code>configuration.label</code>).
     *
     * @param path String
     */
    public void setLabelPath(String path) {
        this.labelPath = path;
        setDirty();
    }

    public String getResolveHttpValuesUrl() {
        return resolveHttpValuesUrl;
    }

    public void setResolveHttpValuesUrl(String resolveUrl) {
        this.resolveHttpValuesUrl = resolveUrl;
        setDirty();
    }

    /**
     * Returns allowed values list.
     *
     * @return List&lt;PropDefAllowedValue&gt;
     */
    public List<PropDefAllowedValue> getAllowedValues() {
        // Each call goes through the helper, which fetches from the service or its cache; nothing
        // is kept on this object.
        HttpPropInfoHelper helper = 
            PropSheetHelpersLookup.getHttpPropInfoHelper();
        return helper.getAllowedValues(this);
    }
    
    /**
     * Sets this propsheetdef as dirty.
     */
    private void setDirty() {
        // Changes are recorded only when a prop sheet def is reachable; otherwise the setters just
        // update fields.
        if (propDef != null && propDef.getPropSheetDef() != null) {
            propDef.getPropSheetDef().getPersistenceData().setDirty(true);
        }
    }

    /**
     * @return the HttpPropInfo portion of the cache key.
     */
    String getCacheKey() {
        StringBuilder sb = new StringBuilder();
        
        sb.append(getClass().getSimpleName()).append("[");
        sb.append(getUsername()).append("@").append(getUrl());
        sb.append("]");
        
        return sb.toString();
    }
}
