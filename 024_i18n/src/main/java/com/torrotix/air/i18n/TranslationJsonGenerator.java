package com.torrotix.air.i18n;

import com.torrotix.commons.util.JavaVersionComparator;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Utility class for generating JSON for localized resources.
 */
public class TranslationJsonGenerator {

    private static final Logger log =
        Logger.getLogger(TranslationJsonGenerator.class.getName());

    // singleton instance
    private static TranslationJsonGenerator instance = null;

    /**
     * Returns the singleton instance of the TranslationJsonGenerator.
     *
     * @return the singleton instance
     */
    public static TranslationJsonGenerator getInstance() {
        if (instance == null) {
            instance = new TranslationJsonGenerator();
        }
        return instance;
    }

    /**
     * .properties files are always encoded in Latin1. Starting with Java 9, the runtime considers these as fully UTF-8 encoded.
     * Previously, .properties files were parsed as Latin1.
     * @return true if the running Java version is below 9, so bundle values were read as Latin1 and need converting to UTF-8.
     */
    private static boolean isLatin1Bundle() {
        String version = System.getProperty("java.version");
        JavaVersionComparator cmp = new JavaVersionComparator();

        // Below Java 9, bundle values are read as Latin1, so callers
        // run .getBytes("ISO-8859-1") on the strings to recover the UTF-8 text.
        return cmp.compare("9", version) > 0;
    }

    /**
     * Generates a JSONObject (created from Jettison JSON Library) for a specific
     * locale thereby converting all key-value pairs from the locale's resource
     * bundles
     *
     * @param locale the locale to use
     * @return A JSONObject representing the key-value pairs
     */
    public JSONObject generateJsonForLocale(Locale locale) {
        // Properties are rebuilt from the bundles on every call; nothing is cached.
        Properties properties = loadProperties(locale);
        return generateJson(properties);
    }

    /**
     * Converts the property map into a JSON object.
     *
     * @param properties the values to put into the JSON object
     * @return the properties as JSON
     */
    private JSONObject generateJson(Properties properties) {
        JSONObject result = new JSONObject();

        // No properties gives an empty object "{}".
        if (!properties.isEmpty()) {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                try {
                    if (value == null) {
                        result.put(key, JSONObject.NULL);
                    }
                    else {
                        result.put(key, value);
                    }
                }
                catch (JSONException e) {
                    // A key that cannot be added is logged and skipped; the remaining keys are
                    // still added.
                    log.error("Could not generate JSON for i18n", e);
                }
            }
        }

        return result;
    }


    /**
     * Load the properties for a specific locale.
     *
     * @param locale the locale to load properties for
     *
     * @return the properties for that locale
     */
    private Properties loadProperties(Locale locale) {
        String emptyValueOverride = TranslateUtil.getInstance().getEmptyValueOverride();
        String languageCode = locale.getLanguage();

        // For the dev_test language code, map every key of the default locale
        // to the empty value override, or to the key itself if there is none.
        if ("dev_test".equalsIgnoreCase(languageCode)) {
            Properties defaultProperties =
                loadProperties(TranslateUtil.getDefaultLocale());
            Properties localeProperties = new Properties();

            for (Map.Entry<Object, Object> entry : defaultProperties.entrySet()) {
                String key = (String) entry.getKey();
                String returnValue = null;

                if (emptyValueOverride != null) {
                    returnValue = emptyValueOverride;
                }
                else {
                    returnValue = key;
                }

                localeProperties.put(entry.getKey(), returnValue);
            }

            return localeProperties;
        }

        // For default language code, actually use the default locale.
        if ("default".equalsIgnoreCase(languageCode)) {
            // The locale must otherwise be one of the locales TranslateUtil was initialised with,
            // so that a bundle list exists.
            locale = TranslateUtil.getDefaultLocale();
        }

        return loadProperties(
            TranslateUtil.getInstance()
                .getResourceBundlesForLocale(locale));
    }

    /**
     * Loads properties from a list of resource bundles.
     * @param bundles List of resource bundles to load properties from.
     * @return Properties from the list of bundles.
     */
    private Properties loadProperties(List<ResourceBundle> bundles) {
        Properties properties = new Properties();

        // For each property.
        for (ResourceBundle bundle : bundles) {
        // ResourceBundle.keySet also includes keys inherited from parent bundles. Unlike
        // TranslateUtil, a later bundle overwrites an earlier one for a shared key, and empty
        // values are kept.
        for (String key : bundle.keySet()) {
                String rawValue = bundle.getString(key);
                try {
                    String utf8Value;
                    Locale bundleLocale = bundle.getLocale();

                    // No modification for pseudo translation programmer mapping "locale"
                    if ("rpx".equals(bundleLocale.getLanguage())) {
                        utf8Value = rawValue;
                    }
                    else {
                        if (isLatin1Bundle()) {
                            utf8Value = new String(rawValue.getBytes("ISO-8859-1"), "UTF-8");
                        }
                        else {
                            utf8Value = rawValue;
                        }
                    }
                    // Checked only when assertions are enabled. U+FFFD means the value did not
                    // decode as UTF-8.
                    assert(!utf8Value.contains("\uFFFD")) : "Found illegal character \uFFFD in message for key " + key;
                    properties.put(key, utf8Value);
                }
                catch (UnsupportedEncodingException e) {
                    // ISO-8859-1 and UTF-8 must exist on every Java platform, so this is not
                    // expected to run.
                    throw new RuntimeException(
                        "Could not convert string to UTF", e);
                }
            }
        }

        return properties;
    }
}
