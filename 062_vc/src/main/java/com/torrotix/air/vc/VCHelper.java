package com.torrotix.air.vc;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface defines an object used to load Persistent data from
 * versionable files. Instances of implementors of this interface are registered
 * in a VCHelperRegistry, which uses the reflected type parameter T to determine
 * which Persistents it is applied to.
 * 
 * All implementors must be able to write a Persistent of type T to a path and 
 * read a Persistent of type T from a path in an atomic way.
 *  
 * This is a low-level API, and most methods do not manage an initiated 
 * Transaction. 
 * WARNING: THIS API EXCHANGES STREAMS. IMPLEMENTERS MUST MAKE SURE STREAMS ARE
 * CLOSED PROPERLY.
 */
public interface VCHelper<T> {
    /**
     * Writes a persistent of a certain type to the destination path, replacing
     * any existing file at that location.
     * This method must write an atomically consistent persistent file.
     * @param persistent the Object to persist.
     * @param output the OutputStream the persistent data will be written to.
     */
    public void write(T persistent, OutputStream output);
    /**
     * Creates a new instance of the persistent map entry at the passed in path.
     * This method must restore saved persistents atomically.
     * @param input the InputStream which this method will use to write a 
     * persistent to the appropriate DAO.
     * @return a newly generated persistent with no persistence data.
     */
    public T restore(InputStream input);
    /**
     * Creates a new instance from an already parsed document.
     * @param document the document holding the persistent data.
     * @return a newly generated persistent with no persistence data.
     */
    public T restore(org.w3c.dom.Document document);
    /**
     * Returns the Persistent class this helper will read from version control.
     * @return the Persistent class this helper will read from version control.
     */
    public Class<T> getPersistentClass();
    /**
     * Returns the name of the root XML element which encloses persistent data
     * for this object type. THIS MUST BE DIFFERENT FROM ALL OTHER PERSISTENT 
     * ELEMENT NAMES.
     * @return the name of the root XML element for persistent data saved as 
     * type T.
     */
    public String getObjectElementName();
}
