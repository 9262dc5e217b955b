package com.torrotix.commons.scripting;

import bsh.Parser;

import groovy.lang.GroovyShell;

import java.io.StringReader;
import java.util.Map;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.apache.bsf.util.CodeBuffer;
import org.apache.log4j.Logger;

/**
 * Utility class for evaluating scripts using the BSF library.
 */
public class ScriptEvaluator {
    
    // ==========================================================================
    // Class members
    // ==========================================================================
    private static final Logger log = Logger.getLogger(ScriptEvaluator.class.getName());
    
    private static ScriptEvaluator instance = new ScriptEvaluator();
    
    // ==========================================================================
    // Class methods
    // ==========================================================================
    
    /**
     * Evaluates a script with the given language.
     * @param script script to evaluate
     * @param language Scripting language
     * @return result of evaluating the given script.
     */
    public static Object evaluate(String script, ScriptLanguage language) throws ScriptException {
        // Throws IllegalArgumentException from ScriptMetaData if language or script is null.
        return evaluate(new ScriptMetaData(language, script), (Map<String, ?>) null, null, null);
    }
    
    /**
     * Evaluates a script with the given language and parameters. Imports the given packages into script runtime.
     * @param script script to evaluate
     * @param params for evaluating this script.
     * @param addImports array of package names to import into script runtime. Can be <code>null</code>.
     * @param handle a handle through which from which the executing BSFManager can be grabbed.
     * @return result of evaluating the given script.
     */
    public static Object evaluate(ScriptMetaData script, Map<String, ?> params, String[] addImports, BSFManagerHandle handle) throws ScriptException {
        return instance.doEvaluate(script, params, addImports, handle);
    }
    
    /**
     * Parse a script with the given language.
     * @param script script to parse
     * @param language Scripting language
     */
    public static void parseScript(String script, ScriptLanguage language) throws ScriptException {
        parseScript(new ScriptMetaData(language, script), null);
    }
    
    /**
     * Parse a script with the given language.
     * @param script script to parse
     * @param addImports array of package names to import into script runtime. Can be <code>null</code>.
     */
    public static void parseScript(ScriptMetaData script, String[] addImports) throws ScriptException {
        instance.doParseScript(script, addImports);
    }
    
    // ==========================================================================
    // Constructor
    // ==========================================================================
    /**
     * Disallow instantiation of this class from outside.
     */
    protected ScriptEvaluator() {
        // hidden constructor
    }
    
    // ==========================================================================
    // Instance methods
    // ==========================================================================
    protected Object doEvaluate(ScriptMetaData script, Map<String, ?> params, String[] addImports, BSFManagerHandle handle) throws ScriptException {
        Object result = null;
        
        if (script == null) {
            throw new NullPointerException("ScriptMetaData can't be null");
        }
        
        // A fresh manager per call keeps beans declared for one evaluation out of the next.
        BSFManager mgr = new BSFManager();
        
        if (handle != null) {
            // Set before eval, so the caller holds the manager even when the script throws.
            handle.setManager(mgr);
        }
        
        try {
            // Set the named parameters.
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    String name = entry.getKey();
                    Object value = entry.getValue();
                    // A null value is declared with a null type, since it has no runtime class.
                    Class<?> type = (value == null) ? null : value.getClass();
                    
                    log.debug("Adding param: " + name);
                    mgr.declareBean(name, value, type);
                }
            }
            
            // Run the script.
            String runScript = addHelperImports(script.getScriptContent(), script.getLanguage(), addImports);
            log.debug("running " + script.getLanguage() + " script: " + runScript);
            
            // Reads the content inside the try, so a failure loading it is rewrapped by the
            // catches below.
            result = mgr.eval(script.getLanguage().getName(), "noFile", 0, 0, runScript);
            
            return result;
        }
        catch (BSFException e) {
            // Keeps the underlying cause when there is one. Otherwise only the message is carried
            // over.
            if (e.getCause() != null) {
                throw new ScriptException(e.getMessage(), e.getCause());
            }
            throw new ScriptException(e.getMessage());
        }
        catch (Exception e) {
            if (e.getCause() != null) {
                throw new ScriptException(e.getMessage(), e.getCause());
            }
            throw new ScriptException(e.getMessage());
        }
    }
    
    protected void doParseScript(ScriptMetaData script, String[] addImports) throws ScriptException {
        try {
            // BeanShell and Groovy are parsed directly, so addImports has no effect for them. It
            // is used only on the BSF path below.
            if (ScriptLanguage.BEANSHELL.equals(script.getLanguage())) {
                // Parser.Line() returns true at end of input, so the empty loop consumes every
                // statement. A syntax error throws and is wrapped below.
                Parser parser = new Parser(new StringReader(script.getScriptContent()));
                
                // Parse line by line until the end of input is reached.
                while (!parser.Line());
            }
            else if (ScriptLanguage.GROOVY.equals(script.getLanguage())) {
                // Parsing compiles the script without running it.
                GroovyShell shell = new GroovyShell();
                shell.parse(script.getScriptContent());
            }
            else {
                BSFManager mgr = new BSFManager();
                
                // Compile the script.
                String runScript = addHelperImports(script.getScriptContent(), script.getLanguage(), addImports);
                log.debug("running " + script.getLanguage() + " script: " + runScript);
                
                // Compiles into a throwaway CodeBuffer only to surface errors. Nothing is run or
                // kept.
                mgr.compileScript(script.getLanguage().getName(), "noFile", 0, 0, runScript, new CodeBuffer());
            }
        }
        catch (Exception e) {
            // Every failure, from any of the three paths, leaves as a ScriptException wrapping the
            // original.
            throw new ScriptException(e);
        }
    }
    
    private String addHelperImports(String script, ScriptLanguage language, String[] packages) {
        StringBuilder builder = new StringBuilder("");
        
        if (packages != null) {
            if (ScriptLanguage.BEANSHELL.equals(language) || ScriptLanguage.GROOVY.equals(language)) {
                for (String pkg : packages) {
                    // For packages {"java.util"}, this produces "import java.util.*;" ahead of the
                    // script.
                    builder.append("import ").append(pkg).append(".*;");
                }
            }
            else if (ScriptLanguage.JAVASCRIPT.equals(language)) {
                for (String pkg : packages) {
                    // For packages {"java.util"}, this produces
                    // "importPackage(Packages.java.util);".
                    builder.append("importPackage(Packages.").append(pkg).append(");");
                }
            }
        }
        
        // Imports are prepended with no newline, so the script's line numbers stay unchanged. Null
        // packages, or another language, return the script as is.
        builder.append(script);
        
        return builder.toString();
    }
}
