package com.torrotix.commons.scripting;

import org.apache.bsf.BSFManager;

/**
 * The script languages the evaluator runs; the name is the BSF language name.
 */
public enum ScriptLanguage {
    BEANSHELL("beanshell"),
    GROOVY("groovy"),
    JAVASCRIPT("javascript");

    static {
        // JavaScript runs on the program's one JavaScript engine, not on the one BSF names
        BSFManager.registerScriptingEngine("javascript", JavaScriptEngine.class.getName(), new String[] {"js"});
    }

    private final String name;

    private ScriptLanguage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
