/*
 * Normalizes raw Buztool properties into a separate Properties object: each key is trimmed and
 * upper-cased, each value trimmed, and each pair must pass BuztoolPropertyValidator before it is
 * stored. Call formatProperties before getReformattedProperties. The input object is never
 * modified.
 */
package com.ibm.torrotix.zos.packaging.common.properties;

import java.util.Properties;
import java.util.Set;

public class BuztoolPropertyFormatter {
    private final Properties properties;
    private final Properties reformattedProperties;

    public BuztoolPropertyFormatter(Properties properties) {
        this.properties = properties;
        this.reformattedProperties = new Properties();
    }

    public void formatProperties() {
        final Set<String> propertyKeys = properties.stringPropertyNames();

        for (String propertyKey : propertyKeys) {
            final String reformattedKey = propertyKey.trim().toUpperCase();
            final String reformattedValue = properties.getProperty(propertyKey).trim();

            // The first invalid pair throws, so the properties stored before it stay in the
            // result.
            BuztoolPropertyValidator.validateProperty(reformattedKey, reformattedValue);
            // Keys that differ only in case or spacing collapse to one entry, and whichever comes
            // last in the iteration wins.
            reformattedProperties.put(reformattedKey, reformattedValue);
        }
    }

    public Properties getReformattedProperties() {
        return reformattedProperties;
    }
}
