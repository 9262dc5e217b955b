package com.torrotix.commons.scripting;

import org.apache.bsf.BSFManager;

/**
 * Utility class for passing the BSFManager out from the ScriptEvaluator.
 */
public class BSFManagerHandle {
    
    /**
     * Null until ScriptEvaluator stores the manager, which it does before declaring params or
     * running the script.
     */
    private BSFManager manager = null;
    
    public BSFManager getManager() {
        return this.manager;
    }
    
    public void setManager(BSFManager manager) {
        this.manager = manager;
    }
}
