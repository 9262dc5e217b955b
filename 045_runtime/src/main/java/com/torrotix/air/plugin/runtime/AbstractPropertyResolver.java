package com.torrotix.air.plugin.runtime;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class AbstractPropertyResolver
    implements PropertyResolver {

    private static final Logger log = Logger.getLogger(AbstractPropertyResolver.class);

    private static final String tokenPatternString =
            /* Matches characters enclosed in ${ and }:
             * - stops at the first right curly brace that is not preceded by a backslash
             *
             *   -- ${a{b\{c\}d} is matched as "${a{b\{c\}d}" where 'a{b\{c\}d' is captured
             *
             * - an escaped right curly brace (\}) is kept as part of the expression; it is turned back into a plain
             *   curly brace when the property name is cleaned
             */
            "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]";
    /**
     * DOTALL lets a token span line breaks.
     */
    static final Pattern tokenPattern = Pattern.compile(tokenPatternString, Pattern.DOTALL | Pattern.MULTILINE);
    private static final String ENV_PREFIX_STRING = "env/";
    /**
     * System property holding the maximum length of a resolved value.
     * <p>
     * Note that when the length limit is exceeded, an exception is thrown.
     */
    static final String LENGTH_LIMIT_KEY = "com.torrotix.air.plugin.runtime.AbstractPropertyResolver.lengthLimit";
    /**
     * Read once when the class loads; the default is 1,000,000,000. A non-numeric value makes
     * Integer.valueOf throw during class initialization.
     */
    static final int lengthLimit = Integer.valueOf(System.getProperty(LENGTH_LIMIT_KEY, String.valueOf(1000 * 1000 * 1000)).trim());

    private final Map<String,String> properties;
    private final Map<String,String> environment;
    private boolean optionalBlankIfNotFound;

    static {
        if (log.isDebugEnabled() && lengthLimit > 0) log.debug("Property resolution length limit set: limit=" + lengthLimit);
    }
    
    public AbstractPropertyResolver(PluginPropertyProvider propertyProvider) {
        this(propertyProvider, true);
    }
    
    public AbstractPropertyResolver(PluginPropertyProvider propertyProvider,
            boolean optionalBlankIfNotFound) {
        super();
        properties = propertyProvider.getProperties();
        environment = propertyProvider.getCombinedEnvironment();
        this.optionalBlankIfNotFound = optionalBlankIfNotFound;
    }
    
    public String resolve(String in) {
        return resolve(in, false);
    }
    
    /**
     * Resolves properties repeatedly until the result no longer changes. When resolving the value of an
     * allProperties expression, the literals surrounding nested expressions are escaped.
     * 
     * @param in the string with 0 or more "${...}" property placeholders
     * @param allProperties whether the string is the value of an allProperties expression
     * @return the resolved string
     */
    public String resolve(String in, boolean allProperties) {
        String result = in;
    
        // A single matcher is reset on each pass instead of being rebuilt.
        Matcher m = tokenPattern.matcher("");
        Set<String> resultSeen = new HashSet<String>();
        try {
            // Stops when a pass yields null, when a result repeats (a reference cycle), or once
            // 100 distinct results have been seen, so at most 99 passes run. A repeat returns that
            // repeated string.
            while (
                    result != null
                    && resultSeen.add(result)
                    && resultSeen.size() < 100) {
                m.reset(result);
                StringBuffer lastResult = new StringBuffer();
                while (m.find()) {
                    String scriptPart = m.group();
                    // Runs for every token on every pass, before that token is resolved.
                    preResolveWork(scriptPart);
                    String value = resolveScript(scriptPart);
                    // A null result means an unprefixed name was not found; the token is put back
                    // unchanged.
                    if (value == null) {
                        value = scriptPart;
                    }
                    // An allProperties value is itself resolved in allProperties mode, so one
                    // nested inside it throws rather than recursing again.
                    if (scriptPart.endsWith("/allProperties}")) {
                        if (allProperties) {
                            throw new RuntimeException("Cannot resolve nested allProperties");
                        }
                        else {
                            value = resolve(value, true);
                        }
                    }
                    if (allProperties) {
                        // Escape the literals that surround the matched token pattern
                        value = escapeSurroundingLiterals(value);
                    }
                    // The arithmetic is done in long so the sum cannot overflow int before the
                    // limit check. Example: lastResult 10, value 50, token 8 gives 52.
                    long completedLength = (long)lastResult.length() + (long)value.length() - (long)scriptPart.length();
                    if (log.isTraceEnabled()) {
                        log.trace(String.format("Property resolution lengths: source=%d value=%d token=%d limit=%d", 
                        		lastResult.length(), value.length(), scriptPart.length(), lengthLimit));
                    }
                    // A limit of zero or less turns the check off.
                    if (lengthLimit > 0 && completedLength > lengthLimit) {
                        throw new ResolutionLengthLimitExceededException(String.format("property resolution length limit exceeded: length=%d limit=%d token={%s}", completedLength, lengthLimit, scriptPart));
                    }
                    // quoteReplacement keeps '$' and '\' in the value literal instead of treating
                    // them as group references.
                    m.appendReplacement(lastResult, Matcher.quoteReplacement(value));
                }
                m.appendTail(lastResult);
                result = lastResult.toString();
            }
            return result;
        }
        catch (StackOverflowError err) {
            // Deep regex matching on very long input can overflow the stack; this turns the error
            // into a RuntimeException.
            throw new RuntimeException("Stack overflow matching during parameter resolution");
        }
    }
    
    /**
     * Escapes backslashes, commas and equals signs in the literal portions surrounding property expressions,
     * leaving the expressions themselves unchanged.
     * 
     * @param in the input string
     * @return the string with its literal portions escaped
     */
    protected String escapeSurroundingLiterals(String in) {
        Matcher m = tokenPattern.matcher(in);
        // With no tokens the whole string is literal and is escaped as one piece.
        if (!m.find()) return escapeAllProps(in);
        m.reset();
        StringBuilder out = new StringBuilder();
        int lastRegionEnd = 0;
        while (m.find()) {
            int nextMatchStart = m.start();
            out.append(escapeAllProps(in.substring(lastRegionEnd, nextMatchStart)))
                .append(m.group());
            lastRegionEnd = m.end();
        }
        if (lastRegionEnd == in.length()) return out.toString();
        return out.append(escapeAllProps(in.substring(lastRegionEnd))).toString();
    }
    
    /**
     * Escapes backslashes, commas and equals signs.
     * 
     * @param in the raw string
     * @return the escaped string
     */
    protected static String escapeAllProps(String in) {
        String ret = in;
        // Backslashes must be escaped first; otherwise the backslashes added for ',' and '=' would
        // be doubled. Example: "a,b" becomes "a\,b".
        ret = ret.replace("\\", "\\\\");
        ret = ret.replace(",", "\\,");
        ret = ret.replace("=", "\\=");
        return ret;
    }
    
    protected abstract void preResolveWork(String scriptPart);
    
    /**
     * Resolve the scriptPart property expression
     * @param scriptPart
     *        a property expression, formatted like ${property}
     * @return the property referenced in the expression. If there 
     *         isn't a corresponding property for a prefixed expression
     *         it returns scriptPart (or an empty string for optional
     *         expressions when optionalBlankIfNotFound is set); for an
     *         unprefixed expression it returns null.
     */
    protected String resolveScript(String scriptPart) {
        String result = scriptPart;
        
        // Only strings starting with '${' and ending with '}' are property expressions.
        if (scriptPart != null) {
            if (scriptPart.startsWith("${") && scriptPart.endsWith("}")) {
                String propName = getPropertyNameFromExpression(scriptPart);
                // Escaped braces are unescaped only after extraction, because a plain '}' would
                // have ended the token match early.
                propName = cleanPropertyName(propName);
                // Property and agent prefixes both look up the same property and environment maps.
                if (scriptPart.startsWith("${property:") || scriptPart.startsWith("${p:")) {
                    result = getProperty(propName);
                    if (result == null) {
                        result = scriptPart;
                    }
                }
                else if (scriptPart.startsWith("${property?:") || scriptPart.startsWith("${p?:")) {
                    result = getProperty(propName);
                    if (result == null) {
                        if (optionalBlankIfNotFound) {
                            result = "";
                        } else {
                            result = scriptPart;
                        }
                    }
                }
                else if (scriptPart.startsWith("${agent:") || scriptPart.startsWith("${a:")) {
                    result = getProperty(propName);
                    if (result == null) {
                        result = scriptPart;
                    }
                }
                else if (scriptPart.startsWith("${agent?:") || scriptPart.startsWith("${a?:") || scriptPart.startsWith("${?:")) {
                    result = getProperty(propName);
                    if (result == null) {
                        if (optionalBlankIfNotFound) {
                            result = "";
                        } else {
                            result = scriptPart;
                        }
                    }
                }
                else {
                    // Unprefixed names return null when missing, unlike the prefixed forms, which
                    // return the expression itself.
                    result = getProperty(propName);
                }
            }
        }
        
        return result;
    }
    
    protected String getProperty(String propName) {
        if (propName == null) {
            return null;
        }
        // Names are trimmed; a blank name resolves to null.
        propName = propName.trim();
        if (propName.length() == 0) {
            return null;
        }
        String result = properties.get(propName);
        if (result == null) {
            result = environment.get(propName);
        }
        // The "env/" prefix is stripped only after the full name is missing from both maps.
        if (result == null && propName.startsWith(ENV_PREFIX_STRING)) {
            propName = propName.substring(ENV_PREFIX_STRING.length());
            result = environment.get(propName);
        }
        return result;
    }
    
    protected String getPropertyNameFromExpression(String scriptPart) {
        // The first colon anywhere decides the split, so "${p:x}" gives "x", "${x}" gives "x" and
        // "${a:b:c}" gives "b:c".
        String dividerString = (scriptPart.contains(":") ? ":" : "{");
        return scriptPart.substring(scriptPart.indexOf(dividerString) + 1, scriptPart.length() - 1);
    }
    
    /**
     * Replaces escaped right curly braces (\}) in a property name with plain right curly braces. An unescaped right
     * curly brace would end the expression earlier than desired, so the backslashes are kept until the expression
     * is reduced to a property name.
     * 
     * @param propName
     * @return the property name with escaped right curly braces unescaped
     */
    protected String cleanPropertyName(String propName) {
    	return propName.replaceAll("\\\\[}]", "}");
    }
}
