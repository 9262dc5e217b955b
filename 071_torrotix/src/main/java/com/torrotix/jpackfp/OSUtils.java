package com.torrotix.jpackfp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class OSUtils {
    
    private static final Logger log = Logger.getLogger(OS.class);
    
    private static final Map<String, OS> name2enum;
    
    static {
        final Map<String, OS> map = new HashMap<>();
        for (final OS os : OS.values()) {
            map.put(os.name(), os);
        }
        name2enum = Collections.unmodifiableMap(map);
    }
    
    private OS current;
    
    /**
     * Computed on the first call and cached per instance. Concurrent first calls may each compute
     * it, with the same result.
     */
    public OS getCurrent() {
        if (current == null) {
            current = getFromSystemProperty(System.getProperty("os.name"));
        }
        return current;
    }
    
    /**
     * Maps the {@link Enum#name()} of {@link OS} to an enum instance.
     * <p>
     * If the value is invalid because the enum value has been renamed or removed, an
     * {@link OS#UNKNOWN} is returned.
     * 
     * @param value an {@code OS} name like {@code WINDOWS}
     * @return the mapped operating system
     * @throws NullPointerException if parameter is {@code null}
     */
    public OS getFromEnumValue(final String value) {
        Objects.requireNonNull(value);
        // Exact, case-sensitive match on the constant name; any other string maps to UNKNOWN.
        OS os = name2enum.get(value);
        if (os == null) {
            return OS.UNKNOWN;
        }
        return os;
    }
    
    /**
     * Maps the system property {@code os.name} to an enum instance.
     * <p>
     * If the value does not fall into a well-known category, {@link OS#UNKNOWN} is returned.
     * 
     * @param osNamePropertyValue the value of the system property {@code os.name}
     * @return the mapped operating system
     * @throws NullPointerException if parameter is {@code null}
     */
    public OS getFromSystemProperty(final String osNamePropertyValue) {
        // A fixed locale keeps lower-casing independent of the default locale, for example Turkish
        // dotted and dotless i.
        final String name = osNamePropertyValue.toLowerCase(Locale.US);
        
        String standardName;
        OS os;
        
        // The checks run in this order, so a name containing both "windows" and "linux" maps to
        // WINDOWS.
        if (name.indexOf("windows") > -1) {
            standardName = "windows";
            os = OS.WINDOWS;
        }
        else if (name.indexOf("linux") > -1) {
            standardName = "linux";
            os = OS.LINUX;
        }
        else if ((name.indexOf("mac") > -1 && name.endsWith("x")) || name.indexOf("darwin") > -1) {
            standardName = "macos";
            os = OS.MACOS;
        }
        else {
            standardName = "unknown";
            os = OS.UNKNOWN;
        }
        
        // The guard skips String.format when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(String.format("Detected OS: input={%s} name=%s os=%s", name, standardName, os));
        }
        
        return os;
    }
}
