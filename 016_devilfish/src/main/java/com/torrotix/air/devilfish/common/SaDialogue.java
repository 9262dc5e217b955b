package com.torrotix.air.devilfish.common;

import com.torrotix.commons.util.ObjectUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The dialogue is a content object that contains information about the conversation
 * between this container and another container.
 */
public class SaDialogue 
implements Serializable {

    /**
     * The serial version UID used for serializing objects of this class.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Equality uses the id together with appName. The id is either random or taken from a received
     * message.
     */
    private UUID dialogueId;

    private URI toUrl;
    
    private String appName;
    
    /**
     * Every dialogue begins in "NEW". Other values come only through setState.
     */
    private String state = "NEW";
    
    /**
     * Values must be Serializable so a store can serialize the whole dialogue.
     */
    private Map<String, Serializable> name2obj = new HashMap<String, Serializable>();
    
    /**
     * Not transient, so it is serialized with the dialogue. A non-null, non-serializable listener
     * makes serialization fail.
     */
    private SaDialogueEventListener listener;
    
    /**
     * NOT SERIALIZED! THIS MUST BE SET MANUALLY!
     */
    private transient SaDialogueStore dialogueStore;

    /**
     * A transient dialogue carries one message and is never stored.
     */
    private boolean transientDialogue;

    /**
     * @param dialogueStore
     * @param toUrl
     * @param appName
     */
    protected SaDialogue(SaDialogueStore dialogueStore, URI toUrl, String appName) {
        // A random id is used for dialogues this side opens.
        this(dialogueStore, toUrl, appName, UUID.randomUUID());
    }
    /**
     * @param dialogueStore
     * @param toUrl
     * @param appName
     * @param dialogueId
     */
    protected SaDialogue(SaDialogueStore dialogueStore, URI toUrl, String appName, UUID dialogueId) {

        this.dialogueStore = dialogueStore;
        this.dialogueId = dialogueId;
        this.toUrl = toUrl;
        this.appName = appName;
    }

    protected SaDialogue(SaDialogueStore dialogueStore, URI toUrl, String appName,
            SaDialogueEventListener listener) {
        this(dialogueStore, toUrl, appName, listener, UUID.randomUUID());
    }

    protected SaDialogue(SaDialogueStore dialogueStore, URI toUrl, String appName,
            SaDialogueEventListener listener, UUID dialogueId) {
        this(dialogueStore, toUrl, appName, dialogueId);
        this.listener = listener;
    }

    protected SaDialogue(SaDialogueStore dialogueStore, URI toUrl, String appName, UUID dialogueId,
            boolean transientDialogue) {
        this(dialogueStore, toUrl, appName, dialogueId);
        this.transientDialogue = transientDialogue;
    }

    public boolean isTransientDialogue() {
        return transientDialogue;
    }

    /**
     * @return the dialogueId
     */
    public UUID getDialogueId() {
        return dialogueId;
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
     * @return the state
     */
    public synchronized String getState() {
        // State and attributes are synchronized because a dialogue can be shared by several worker
        // threads.
        return state;
    }
    
    /**
     * @param state
     */
    public synchronized void setState(String state) {
        this.state = state;
    }

    /**
     * Associate the relevant information with its reference name.
     * @param name
     * @param value
     */
    public synchronized void setAttribute(String name, Serializable value) {
    	this.name2obj.put(name, value);
    }

    /**
     * @param name
     * @return
     */
    public synchronized Serializable getAttribute(String name) {
        return name2obj.get(name);
    }

    public void setListener(SaDialogueEventListener listener) {
        this.listener = listener;
    }

    public SaDialogueEventListener getListener() {
        return this.listener;
    }

	/**
	 * @return the dialogueStore
	 */
	protected SaDialogueStore getDialogueStore() {
		return dialogueStore;
	}

	/**
	 * @param dialogueStore the dialogueStore to set
	 */
	protected void setDialogueStore(SaDialogueStore dialogueStore) {
		this.dialogueStore = dialogueStore;
	}

    /**
     * Saves the dialogue's current state in its store.
     */
    public void store()
    throws IOException {
        if (dialogueStore != null) {
            dialogueStore.storeDialogue(this);
        } else {
            throw new IOException("Unable to store. No SaDialogStore found.");
        }
    }

    /**
     * 
     * @throws IOException 
     */
    public void delete()
    throws IOException {
        // After deserialization the store is null unless setDialogueStore was called. That case is
        // reported as an IOException.
        if (dialogueStore != null) {
            dialogueStore.removeDialogue(getDialogueId());
        } else {
            throw new IOException("Unable to delete. No SaDialogStore found.");
        }
    }

    /**
     * Only appName and id count. toUrl, state, attributes and listener are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj instanceof SaDialogue) {
            SaDialogue dialogue = (SaDialogue)obj;
            result = ObjectUtil.isEqual(getAppName(), dialogue.getAppName())
                    && ObjectUtil.isEqual(getDialogueId(), dialogue.getDialogueId());
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        int result = (appName == null) ? 0 : appName.hashCode();
        result = 31 * result + ((dialogueId == null) ? 0 : dialogueId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SaDialogue(id: ");
        sb.append(getDialogueId());
        sb.append(")");
        return sb.toString();
    }
}
