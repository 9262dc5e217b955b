// Stand-in for the JZOS ZUtil: the platform encoding (-Djzos.encoding, else the JVM default) and system symbols (environment variables).
package com.ibm.jzos;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZUtil {

    private static final Pattern SYMBOL = Pattern.compile("&([A-Za-z0-9_]+)\\.?");

    public static String getDefaultPlatformEncoding() {
        return System.getProperty("jzos.encoding", Charset.defaultCharset().name());
    }

    public static String substituteSystemSymbols(String text, boolean warn) {
        Matcher matcher = SYMBOL.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Here symbols come from environment variables, not z/OS system symbols, and warn is
            // ignored.
            String value = System.getenv(matcher.group(1).toUpperCase());
            if (value == null) {
                throw new RcException("System symbol " + matcher.group() + " is not defined", 4);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(result).toString();
    }
}
