/*
 * Captures an outgoing message as a serializable value. The constructor copies the id, reply id,
 * status code, dialogue id, URLs, app name, type and each property out of the SaOutgoingMsg.
 * Equality and hashing rest only on the message id.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Raw message built from an outgoing message.
 */
public class SaRawMsg implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private final StatusCode code;
    private final URI toUrl;
    private final UUID msgId;
    private final String appName;
    private final String type;
    private final UUID inResponseToId;
    private final UUID dialogueId;
    protected final Map<String, Object> props = new HashMap<String, Object>();
    private URI fromUrl;
    private final UUID id;

    
    public SaRawMsg(SaOutgoingMsg m) {
        this.msgId = m.getId();
        // id gets the same value as msgId, so getId returns that value whichever field it reads.
        this.id = msgId;
        this.inResponseToId = m.getInResponseToId();
        this.code = m.getStatusCode();
        this.dialogueId = m.getDialogueId();
        
        this.fromUrl = m.getFromUrl();
        this.toUrl = m.getToUrl();
        this.appName = m.getAppName();
        this.type = m.getType();
        
        // Entries go into this object's own HashMap, so properties added to the outgoing message
        // later do not show up here.
        for (String key : m.getPropertyNames()) {
            this.props.put(key, m.getProperty(key));
        }
    }
    
    public UUID getId() {
        return (msgId != null ? msgId : id);
    }
    
    public UUID getInResponseToId() {
        return inResponseToId;
    }

    public StatusCode getStatusCode() {
        return code;
    }

    /**
     * fromUrl is the only field with a setter; the other fields stay as the constructor set them.
     */
    public void setFromUrl(URI url) {
        this.fromUrl = url;
    }
    
    /**
     * Where this message is *FROM*.
     */
    public URI getFromUrl() {
        return fromUrl;
    }
    
    /**
     * Where this message is directed *TO*
     */
    public URI getToUrl() {
        return toUrl;
    }
    
    public String getAppName() {
        return appName;
    }
    
    public String getType() {
        return type;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof SaRawMsg) {
            SaRawMsg raw = (SaRawMsg)o;
            // Only ids are compared, so two raw messages built from outgoing messages with the
            // same id are equal even if their other fields differ.
            return (raw.getId().equals(getId()));
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return getId().hashCode();
    }
    

    @Override
    public String toString() {
        // Scheme, host and path print as null when fromUrl is unset; the "id" label shows the
        // dialogue id and "msgId" shows the message id.
        String scheme = null;
        String host = null;
        String path = null;
        if (fromUrl != null) {
            scheme = fromUrl.getScheme();
            host = fromUrl.getHost();
            path = fromUrl.getPath();
        }
        
        return "SaRawMsg ["
            + "scheme: " + scheme
            + ", path: " + path
            + ", host: " + host
            + ", appName: " + appName
            + ", action: " + type
            + ", id: " + dialogueId
            + ", msgId: " + id
            + "]";
    }

    public UUID getDialogueId() {
        return dialogueId;
    }
}
