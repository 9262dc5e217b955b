/*
 * Builds a flat JSON object holding every key and translated value for one locale, taken from the
 * bundles registered in the shared TranslateUtil instance. generateJsonForLocale resolves the
 * locale to a Properties map through loadProperties, then copies each entry into a JSONObject. It
 * should run only after TranslateUtil has been initialized and its bundles loaded.
 */
package com.torrotix.air.i18n;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TranslationJsonGenerator {
    private static final Logger log = Logger.getLogger(TranslationJsonGenerator.class.getName());
    private static TranslationJsonGenerator instance = null;

    public static TranslationJsonGenerator getInstance() {
        if (instance == null) {
            instance = new TranslationJsonGenerator();
        }
        return instance;
    }

    public JSONObject generateJsonForLocale(Locale locale) {
        Properties properties = loadProperties(locale);
        return generateJson(properties);
    }

    private JSONObject generateJson(Properties properties) {
        JSONObject result = new JSONObject();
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
                    // An entry that JSONObject rejects is logged and left out, and the remaining
                    // entries are still added.
                    log.error("Could not generate JSON for i18n", e);
                }
            }
        }
        return result;
    }

    /**
     * A language code of "dev_test" yields the default locale's keys, each mapped to the
     * empty-value override or, when none is set, to the key itself. A code of "default" is
     * replaced by TranslateUtil's default locale before its bundles are read.
     */
    private Properties loadProperties(Locale locale) {
        String emptyValueOverride = TranslateUtil.getInstance().getEmptyValueOverride();
        String languageCode = locale.getLanguage();
        if ("dev_test".equalsIgnoreCase(languageCode)) {
            Properties defaultProperties = loadProperties(TranslateUtil.getDefaultLocale());
            Properties localeProperties = new Properties();
            for (Map.Entry<Object, Object> entry : defaultProperties.entrySet()) {
                String returnValue = (emptyValueOverride != null) ? emptyValueOverride : (String)entry.getKey();
                localeProperties.put(entry.getKey(), returnValue);
            }
            return localeProperties;
        }
        else if ("default".equalsIgnoreCase(languageCode)) {
            locale = TranslateUtil.getDefaultLocale();
        }
        return loadProperties(TranslateUtil.getInstance().getResourceBundlesForLocale(locale));
    }

    /**
     * Merges all bundles into one map, so a key found in several bundles keeps the last bundle's
     * value. Every value gets the ISO-8859-1 to UTF-8 reinterpretation whatever the
     * pseudo-translation setting.
     */
    private Properties loadProperties(List<ResourceBundle> bundles) {
        Properties properties = new Properties();
        for (ResourceBundle bundle : bundles) {
            for (String key : bundle.keySet()) {
                String rawValue = bundle.getString(key);
                try {
                    String utf8Value = new String(rawValue.getBytes("ISO-8859-1"), "UTF-8");
                    properties.put(key, utf8Value);
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Could not convert string to UTF", e);
                }
            }
        }
        return properties;
    }
}
