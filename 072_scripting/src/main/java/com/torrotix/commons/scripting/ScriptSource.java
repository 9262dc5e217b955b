package com.torrotix.commons.scripting;

import java.io.Serializable;

/**
 * Interface that provides access to the raw data of an embedded script.
 */
public interface ScriptSource extends Serializable {
    
    /**
     * @return Content of the script.
     */
    String getScriptContent() throws ScriptException;    
}
