/*
 * Holds a message's id, status, dialogue link, addresses, type and a map of named properties. One
 * constructor copies these from a raw message and keeps its id and dialogue id. The other starts a
 * new message in a dialogue and takes the dialogue's id and app name. Every field except the
 * property map is final, so only properties change after construction.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A message as an app sees it: status, type, addresses and named properties, within a dialogue.
 */
public class SaMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final StatusCode statusCode;
    private final SaDialogue dialogue;
    private final UUID dialogueId;
    private final String appName;
    private final URI fromUrl;
    private final URI toUrl;
    private final String type;
    /**
     * Insertion order is kept, so getPropertyNames returns names in the order they were set or
     * copied from the raw message.
     */
    private final Map<String, Object> props = new LinkedHashMap<String, Object>();

    /**
     * A message received: id, addresses, type and properties come from the raw message.
     */
    public SaMessage(StatusCode code, SaDialogue dialogue, SaRawMsg raw) {
        this.id = raw.getId();
        this.statusCode = code;
        this.dialogue = dialogue;
        this.dialogueId = raw.getDialogueId();
        this.appName = raw.getAppName();
        this.fromUrl = raw.getFromUrl();
        this.toUrl = raw.getToUrl();
        this.type = raw.getType();
        // The map is copied, so later setProperty calls leave the raw message's map unchanged,
        // though the values themselves are shared.
        this.props.putAll(raw.props);
    }

    /**
     * A new message in the dialogue, with a fresh id.
     */
    public SaMessage(StatusCode code, SaDialogue dialogue, URI fromUrl, URI toUrl, String type) {
        this.id = UUID.randomUUID();
        this.statusCode = code;
        this.dialogue = dialogue;
        // This constructor reads the dialogue, so dialogue must not be null here; the raw-message
        // constructor only stores it.
        this.dialogueId = dialogue.getDialogueId();
        this.appName = dialogue.getAppName();
        this.fromUrl = fromUrl;
        this.toUrl = toUrl;
        this.type = type;
    }

    public UUID getId() {
        return id;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public SaDialogue getDialogue() {
        return dialogue;
    }

    public UUID getDialogueId() {
        return dialogueId;
    }

    public String getAppName() {
        return appName;
    }

    public URI getFromUrl() {
        return fromUrl;
    }

    public URI getToUrl() {
        return toUrl;
    }

    public String getType() {
        return type;
    }

    public Object getProperty(String name) {
        return props.get(name);
    }

    /**
     * The value travels with the message, so it must be Serializable.
     */
    public void setProperty(String name, Object value) {
        props.put(name, value);
    }

    public Set<String> getPropertyNames() {
        // The returned key set is a live view, and removing a name through it removes that
        // property.
        return props.keySet();
    }

    @Override
    public String toString() {
        // Addresses and properties are left out of the text.
        return getClass().getSimpleName() + " [appName: " + appName + ", type: " + type + ", status: " + statusCode
            + ", dialogue: " + dialogueId + ", id: " + id + "]";
    }
}
