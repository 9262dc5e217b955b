/*
 * Expands ${...} tokens in a string using values from a PropertyValueScope. It repeats
 * whole-string passes so that values which themselves contain tokens also get expanded. Tokens
 * whose property is not found stay as written. Passes stop when a result repeats an earlier string
 * or the history reaches 100 entries.
 */
package com.torrotix.air.plugin_command.properties;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyResolver {
    /**
     * A token is "${", then any mix of characters other than backslash and "}", escaped "\}", or a
     * backslash not before "}", then "}"; so "${a\}b}" is one token.
     */
    private static final String tokenPatternString = "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]";
    private static final Pattern tokenPattern = Pattern.compile(tokenPatternString,
    Pattern.MULTILINE | Pattern.DOTALL);

    private final PropertyValueScope propertyProvider;

    public PropertyResolver(PropertyValueScope propertyProvider) {
        this.propertyProvider = propertyProvider;
    }

    public String resolve(String s) {
        String result = s;
        Matcher matcher = tokenPattern.matcher("");

        Set<String> history = new HashSet<String>();

        try {
            // The add fails once a pass reproduces a seen string; e.g. unset "${x}" yields "${x}"
            // again and the loop stops.
            while (result != null && history.add(result) && history.size() < 100) {
                matcher.reset(result);
                StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    String scriptPart = matcher.group();
                    String value = resolveScript(scriptPart);
                    if (value == null) {
                        value = scriptPart;
                    }
                    // quoteReplacement makes "$" and "\" in values literal instead of group
                    // references.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
                }

                matcher.appendTail(sb);
                result = sb.toString();
            }
        }
        catch (StackOverflowError e) {
            throw new RuntimeException("Stack overflow matching during parameter resolution");
        }

        return result;
    }

    protected String resolveScript(String s) {
        String result = s;

        if (s != null && s.startsWith("${") && s.endsWith("}")) {
            // After extraction, each escaped "\}" becomes a plain "}" in the name.
            String propName = getPropertyNameFromExpression(s).replaceAll("\\\\[}]", "}");
            result = getProperty(propName);
        }

        return result;
    }

    protected String getProperty(String propName) {
        String result = null;

        if (propName != null) {
            propName = propName.trim();
            // A blank name yields null, leaving its token unchanged.
            if (propName.length() != 0) {
                result = propertyProvider.get(propName);
                // support env properties being named env/[propName]
                if (result == null && propName.startsWith("env/")) {
                    propName = propName.substring(4);
                    result = propertyProvider.get(propName);
                }
            }
        }

        return result;
    }

    protected String getPropertyNameFromExpression(String expression) {
        // Takes text after the first colon if any, else after "{", dropping the final "}":
        // "${a:b:c}" gives "b:c", "${name}" gives "name".
        String dividerString = expression.contains(":") ? ":" : "{";

        String result = expression.substring(expression.indexOf(dividerString) + 1,
                expression.length() - 1);
        return result;
    }
}
