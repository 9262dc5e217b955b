package com.torrotix.air.plugin.runtime;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility to substitute well-known properties into a string within a given
 * context.
 */
public class PluginPropertyResolver {
    /**
     * Token body is a possessive run of characters other than backslash and "}", an escaped "\}",
     * or a backslash not before "}". So "${p:a\}b}" is one token, and the possessive quantifier
     * limits backtracking.
     */
    private static final String tokenPatternString =
        "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]";

    
    /** Pattern to match tokens of the syntax: ${propName} */
    static final Pattern tokenPattern = Pattern.compile(
        tokenPatternString, Pattern.MULTILINE | Pattern.DOTALL);
    
    private final PluginPropertyProvider propertyProvider;
    private final Map<String,String> properties;
    private final Map<String,String> environment;

    /**
     * Constructor used to establish the base properties for substitution.
     * @param propertyProvider the source of the properties and the combined environment.
     */
    public PluginPropertyResolver(PluginPropertyProvider propertyProvider) {
        this.propertyProvider = propertyProvider;
        properties = propertyProvider.getProperties();
        environment = propertyProvider.getCombinedEnvironment();
    }

    /**
     * Resolve the given String by substituting tokens with values from the
     * properties and environment. Tokens that cannot be resolved are left as they are.
     * @param string The String which contains tokens we would like to convert.
     * @return The resolved result of all literal and dynamic configuration in
     * the original String.
     */
    public String resolve(String string) {
        String result = string;

        Matcher m = tokenPattern.matcher("");
        Set<String> history = new HashSet<String>();
        try {
            // Repeats until a pass changes nothing, a string repeats (cycle such as a -> b -> a),
            // or 100 distinct results have been seen. Values that hold tokens are thus expanded in
            // turn.
            while (result != null && history.add(result) && history.size() < 100) {
                m.reset(result);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    String scriptPart = m.group();
                    String replacement = resolveScript(scriptPart);
                    // Null means unresolved; the token text is kept, so an unresolved string
                    // reaches a fixed point and the loop ends.
                    if (replacement == null) {
                        replacement = scriptPart;
                    }
                    // Quoting keeps "$" and "\" in values literal; otherwise appendReplacement
                    // reads them as group references.
                    m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                }
                m.appendTail(sb);
                result = sb.toString();
            }
        }
        catch (StackOverflowError e) {
            // Very long token bodies can overflow the stack inside the regex engine; this turns
            // that into an ordinary exception.
            throw new RuntimeException("Stack overflow matching during parameter resolution");
        }

        return result;
    }
    
    /**
     * Resolve the given script by substituting tokens with values from the
     * properties and environment.
     * @param scriptPart The script to resolve. 
     * The script is a string of the form "${...}",
     * where the ... is the token to resolve.
     * @return The resolved result of the script.
     */
    protected String resolveScript(String scriptPart) {
        String result = scriptPart;

        if (scriptPart == null
                || !scriptPart.startsWith("${")
                || !scriptPart.endsWith("}")) {
            return result;
        }

        if (scriptPart.startsWith("${property:")
                || scriptPart.startsWith("${p:")) {
            String propName = getPropertyNameFromExpression(scriptPart);
            // Unescape "\}" before lookup, e.g. "a\}b" becomes "a}b".
            propName = propName.replaceAll("\\\\[}]", "}");
            result = getProperty(propName);
            if (result == null) {
                result = scriptPart;
            }
        }
        else if (scriptPart.startsWith("${property?:")
                || scriptPart.startsWith("${p?:")) {
            String propName = getPropertyNameFromExpression(scriptPart);
            propName = propName.replaceAll("\\\\[}]", "}");
            result = getProperty(propName);
            if (result == null) {
                // replace with empty if nothing found
                result = "";
            }
        }
        else if (scriptPart.startsWith("${agent:")
                || scriptPart.startsWith("${a:")) {
            String propName = getPropertyNameFromExpression(scriptPart);
            propName = propName.replaceAll("\\\\[}]", "}");
            result = getProperty(propName);
            if (result == null) {
                result = scriptPart;
            }
        }
        else if (scriptPart.startsWith("${agent?:")
                || scriptPart.startsWith("${a?:")
                || scriptPart.startsWith("${?:")) {
            String propName = getPropertyNameFromExpression(scriptPart);
            propName = propName.replaceAll("\\\\[}]", "}");
            result = getProperty(propName);
            if (result == null) {
                // replace with empty if nothing found
                result = "";
            }
        }
        else {
            // no qualifier: look up the property, null if not found
            String propName = getPropertyNameFromExpression(scriptPart);
            propName = propName.replaceAll("\\\\[}]", "}");
            result = getProperty(propName);
        }

        return result;
    }
    
    protected String getProperty(String propName) {
        // check for null
        if (propName == null) {
            return null;
        }
        
        // check for empty after stripping white space
        propName = propName.trim();
        // Blank names never match: plain forms keep the token, "?:" forms give "".
        if (propName.length() == 0) {
            return null;
        }
        
        // find value
        String result = properties.get(propName);

        // Properties win over the environment when both hold the name.
        if (result == null) {
            result = environment.get(propName);
        }
        
        // "env/PATH" falls back to environment entry "PATH".
        if (result == null && propName.startsWith("env/")) {
            // shortcut to environmental fields starts with env/
            propName = propName.substring("env/".length());
            result = environment.get(propName);
        }
        
        return result;
    }

    /**
     * Get the name of a property from the given script expression.
     * 
     * @param scriptPart The script expression to extract the name from. 
     * The script is a string of the form "${...}",
     * where the ... is the name of the property.
     * @return The name of the property.
     */
    protected String getPropertyNameFromExpression(String scriptPart) {
        // Name starts after the first colon, or after "{" when there is none. "${p:x:y}" gives
        // "x:y", "${name}" gives "name".
        String control = scriptPart.contains(":") ? ":" : "{";
        return scriptPart.substring(scriptPart.indexOf(control) + 1, scriptPart.length() - 1);
    }
}
