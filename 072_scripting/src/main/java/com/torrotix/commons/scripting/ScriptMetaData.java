/*
 * Holds a script's optional name and path, its language, and a ScriptSource that supplies the
 * text. getScriptContent asks that source each time, so the text is produced only when requested.
 * The checked constructors reject a null language or source and wrap a plain string in
 * ScriptSourceImplString. The no-argument constructor and the setters do not check, so
 * getScriptContent on such an object throws NullPointerException until a source is set.
 */
package com.torrotix.commons.scripting;

import java.io.Serializable;

/**
 * Meta data describing a Script.
 */ 
public class ScriptMetaData implements Serializable {
    
    private static final long serialVersionUID = 6038643876416837181L;
    
    private String name;
    
    /**
     * Path to a script file.
     */
    private String scriptPath;
    
    /**
     * Scripting language of the script.
     */
    private ScriptLanguage lang;
    
    private ScriptSource source;
    
    public ScriptMetaData() {
        super();
        
        this.name = null;
        this.scriptPath = null;
        this.lang = null;
        this.source = null;
    }
    
    /**
     * @param lang
     * @param script
     */
    public ScriptMetaData(ScriptLanguage lang, String script) {
        // Passes no name or path; a null script is rejected by ScriptSourceImplString with
        // IllegalArgumentException.
        this(null, null, lang, script);
    }
    
    /**
     * @param name
     * @param path
     * @param lang
     * @param script
     */
    public ScriptMetaData(String name, String path, ScriptLanguage lang, String script) {
        // The wrapper is built before the checks below run, so a null script fails inside
        // ScriptSourceImplString rather than at the source check.
        this(name, path, lang, new ScriptSourceImplString(script));
    }
    
    /**
     * @param name
     * @param path
     * @param lang
     * @param source
     */
    public ScriptMetaData(String name, String path, ScriptLanguage lang, ScriptSource source) {
        super();
        
        // Only lang and source are required; name and path may stay null, as InlineScriptHelper
        // passes them.
        if (lang == null) {
            throw new IllegalArgumentException("ScriptLanguage can't be null");
        }
        if (source == null) {
            throw new IllegalArgumentException("ScriptSource can't be null");
        }
        this.name = name;
        this.scriptPath = path;
        this.lang = lang;
        this.source = source;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getScriptPath() {
        return this.scriptPath;
    }
    
    public void setScriptPath(String scriptPath) {
        this.scriptPath = scriptPath;
    }
    
    public ScriptLanguage getLanguage() {
        return this.lang;
    }
    
    public void setLanguage(ScriptLanguage lang) {
        this.lang = lang;
    }
    
    public ScriptSource getScriptSource() {
        return this.source;
    }
    
    /**
     * No null check here, unlike the constructor; a null source makes getScriptContent throw
     * NullPointerException.
     */
    public void setSource(ScriptSource source) {
        this.source = source;
    }
    
    /**
     * Delegates on every call: a string source returns its stored text, while a file source reads
     * the file once and then returns its cached copy.
     */
    public String getScriptContent() throws ScriptException {
        return this.source.getScriptContent();
    }
    
    /**
     * Debugging toString method.
     * @return a nicely formatted representation of this object.
     */
    @Override
    public String toString() {
        String result = getClass().getName() + " {";
        result += "\n  name:         " + this.name;
        result += "\n  scriptPath:   " + this.scriptPath;
        result += "\n  languageName: " + this.lang;
        result += "\n  scriptSource: " + this.source;
        result += "\n}";
        
        return result;
    }
}
