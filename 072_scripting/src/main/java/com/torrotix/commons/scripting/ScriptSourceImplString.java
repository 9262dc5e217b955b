package com.torrotix.commons.scripting;

public class ScriptSourceImplString implements ScriptSource {
    
    private static final long serialVersionUID = -3975920000627268748L;
    
    private String script;
    
     /**
      * Leaves the script null, so getScriptContent returns null until the setter is called.
      */
     public ScriptSourceImplString() {
        this.script = null;
    }
    
    public ScriptSourceImplString(String script) {
        super();
        
        if (script == null) {
            throw new IllegalArgumentException("Script body can't be null");
        }
        this.script = script;
    }
    
    /**
     * Get the content of an inline script.
     * 
     * @return Content of the script.
     */
    public String getScriptContent() throws ScriptException {
        return this.script;
    }

    /** Sets the content of an inline script.
     */
    public void setScriptContent(String script){
        // Unlike the constructor, this accepts null.
        this.script = script;
    }
}
