/*
 * Serializable form of a message as it travels between containers, built by copying every field
 * and property from an SaOutgoingMsg. Every field is final except fromUrl. The constructor leaves
 * fromUrl null and setFromUrl fills it in later, so any code that reads getFromUrl depends on that
 * call. Equality and hashing use the same six fields: app name, status code, both URLs, type and
 * dialogue id.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A message is the content unit in the processing model.
 */
public class SaRawMsg 
implements Serializable {

    /**
     * The serial version UID used for serializing objects of this class.
     */
    private static final long serialVersionUID = 1L;

    private final StatusCode code;
    
    private final URI toUrl;

    /**
     * The handling code uses this as the address for replies and for dialogues created for a
     * sender.
     */
    private URI fromUrl;
   
    private final UUID msgId;
    
    private final UUID inResponseToId;

    private final String appName;

    private final String type;
    
    private final UUID dialogueId;
    
    /**
     * Properties consist of simple String to Object mappings. 
     */
    protected final Map<String,Object> props = new HashMap<String,Object>();

    /**
     * @param msg
     */
    public SaRawMsg(SaOutgoingMsg msg) {
    	
    	this.msgId = msg.getId();
    	// Both ids take msg.getId(), so getId returns that value whether or not it is null.
    	this.id = this.msgId; // getId() return msgId first

    	this.inResponseToId = msg.getInResponseToId();
    	this.code = msg.getStatusCode();

    	this.dialogueId = msg.getDialogueId();
    	this.toUrl = msg.getToUrl();
        this.appName = msg.getAppName();
        this.type = msg.getType();
        
        // Each property is copied by key into this message's own map, so later changes to the
        // outgoing message's property set do not show here; the values are the objects getProperty
        // returned.
        for (String key : msg.getPropertyNames() ) {
        	this.props.put(key, msg.getProperty(key));
        }
        
    }

    /**
     * @return the msgId
     */
    public UUID getId() {
        return this.msgId != null ? this.msgId : this.id;
    }
    private final UUID id;

    /**
     * @return the inResponseToId
     */
    public UUID getInResponseToId() {
        return inResponseToId;
    }

    /**
     * @return the code
     */
    public StatusCode getStatusCode() {
        return code;
    }
    
    /**
     * @param fromUrl the fromUrl to set
     */
    public void setFromUrl(URI fromUrl) {
        this.fromUrl = fromUrl;
    }
    
    /**
     * @return the fromUrl
     */
    public URI getFromUrl() {
        return fromUrl;
    }
    
    /**
     * @return the toUrl
     */
    public URI getToUrl() {
        return toUrl;
    }
    
    /**
     * @return the appName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }
    
    @Override
    public boolean equals(Object obj) {
        // The result starts true and any differing field turns it false; a field is skipped when
        // both sides are null.
        boolean result = true;
        
        if (obj != null) {
            if (obj instanceof SaRawMsg) {
                SaRawMsg msg = (SaRawMsg)obj;
                
                if (appName != null || msg.appName != null) {
                    if (!Objects.equals(appName, msg.getAppName())) {
                        result = false;
                    }
                }
                
                if (code != null || msg.getStatusCode() != null) {
                    if (!Objects.equals(code, msg.getStatusCode())) {
                        result = false;
                    }
                }
                
                if (toUrl != null || msg.getToUrl() != null) {
                    if (!Objects.equals(toUrl, msg.getToUrl())) {
                        result = false;
                    }
                }
                
                if (fromUrl != null || msg.getFromUrl() != null) {
                    if (!Objects.equals(fromUrl, msg.getFromUrl())) {
                        result = false;
                    }
                }
                
                if (type != null || msg.getType() != null) {
                    if (!Objects.equals(type, msg.getType())) {
                        result = false;
                    }
                }
                
                // Message ids, inResponseToId and properties are not compared. Two messages with
                // the same app, code, URLs, type and dialogue id are therefore equal even when
                // their msgId values differ.
                if (dialogueId != null || msg.getDialogueId() != null) {
                    if (!Objects.equals(dialogueId, msg.getDialogueId())) {
                        result = false;
                    }
                }
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal messages get equal hash codes.
        return Objects.hash(appName, code, toUrl, fromUrl, type, dialogueId);
    }

    /**
     * @return the dialogueId
     */
    public UUID getDialogueId() {
        return dialogueId;
    }
}
