package com.torrotix.air.i18n;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.JavaVersionComparator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * Holds translations for a fixed set of supported locales and resolves keys against the locale
 * bound to the calling thread. Each locale keeps its bundles in load order. A lookup retries with
 * whitespace-normalized keys, then the default locale, then the override or the key itself, and
 * finally fills in '%' tokens.
 */
public class TranslateUtil {
    private static TranslateUtil instance = null;
    /**
     * Each thread has its own current locale. Any thread that never sets one gets DEFAULT_LOCALE.
     */
    private static final ThreadLocal<Locale> localeBinding =
            new ThreadLocal<Locale>();

    private static final String IS_PSEUDO_TRANSLATION = "pseudoTranslation";
    private static final String RPX_LOCALE = "rpx_RPX";

    /**
     * Static and shared by every instance. It is Locale.ROOT until setDefaultLocale is called.
     */
    private static Locale DEFAULT_LOCALE = Locale.ROOT;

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
     * Translate a string with the translation utility's current locale
     * @param key key to translate
     * @param arguments values substituted for '%' tokens
     * @return Translated string
     */
    public static String i18n(String key, Object... arguments) {
        return getInstance().getValue(key, arguments);
    }

    public static String i18n(String key, List<Object> arguments) {
        return getInstance().getValue(key, arguments.toArray());
    }

    public static TranslateUtil getInstance() {
        if (instance == null) {
            // With no supported locales there are no bundles, so every lookup returns the key with
            // arguments substituted.
            instance = new TranslateUtil(new ArrayList<Locale>());
        }
        return instance;
    }

    public static void init(List<Locale> supportedLocales,
                            boolean checkDefaultLocale,
                            String emptyValueOverride) {
        // Replaces the shared instance. Bundles loaded into the previous instance are not carried
        // over.
        instance = new TranslateUtil(
            supportedLocales, checkDefaultLocale, emptyValueOverride);
    }

    public static void init(List<Locale> supportedLocales) {
        instance = new TranslateUtil(supportedLocales);
    }

    public static void setDefaultLocale(Locale defaultLocale) {
        DEFAULT_LOCALE = defaultLocale;
    }

    public static Locale getDefaultLocale() {
        return DEFAULT_LOCALE;
    }

    /**
     * Picks the supported locale for the entry with the highest q value. An entry with no q counts
     * as 1. Ties keep the earlier entry because the comparison is strict. For "fr;q=0.8, en-US",
     * en_US wins if it is supported.
     */
    public static Locale getLocaleForRequestHeader(String acceptLanguageHeader) {
        Locale result = getDefaultLocale();
        // Starting at 0 means an entry with q=0 can never be chosen.
        double fallbackLocalePriority = 0;
        if (!StringUtils.isEmpty(acceptLanguageHeader)) {
            for (String acceptLanguage : acceptLanguageHeader.split(",")) {
                double currentLocalePriority = 1;
                String acceptLocaleString = acceptLanguage.trim();

                if (acceptLanguage.contains(";")
                        && acceptLanguage.contains("=")) {
                    acceptLocaleString =
                            acceptLanguage.split(";")[0].trim();
                    try {
                        String priorityString =
                                acceptLanguage.split(";")[1].split("=")[1];
                        currentLocalePriority =
                                Double.valueOf(priorityString.trim());
                    }
                    catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        // An unparsable q leaves the entry at priority 1, so it is still
                        // considered.
                        e.printStackTrace();
                    }
                }
                // Brings the tag into Locale.toString form for comparison, e.g. "en-US" becomes
                // "en_us".
                acceptLocaleString = acceptLocaleString.toLowerCase().replace('-', '_');

                if (currentLocalePriority > fallbackLocalePriority) {
                    for (Locale supportedLocale :
                            TranslateUtil.getInstance().supportedLocales) {
                        // To avoid a scenario where a browser submits locale "fr" but
                        // we only have "fr_CA":
                        String supportedLocaleString =
                                supportedLocale.toString().toLowerCase();
                        // Prefix match, so "en" also matches "en_US". Within one entry, a later
                        // prefix match replaces an earlier one unless an exact match ends the
                        // scan.
                        if (supportedLocaleString.startsWith(acceptLocaleString)) {
                            result = supportedLocale;
                            fallbackLocalePriority = currentLocalePriority;
                            // if there's an exact match, let's determine that
                            if (StringUtils.equalsIgnoreCase(supportedLocaleString, acceptLocaleString)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Supported locales, and each locale mapped to its list of ResourceBundle in precedence order.
     * Later bundles only provide a value if earlier bundles have no non-empty value for the key.
     */
    private List<Locale> supportedLocales = new ArrayList<Locale>();
    private Map<Locale, List<ResourceBundle>> bundlesByLocale =
        new HashMap<Locale, List<ResourceBundle>>();
    private String emptyValueOverride = null;
    private boolean checkDefaultLocale = false;
    private boolean isPseudoTranslation = false;

    private ResourceBundle.Control bundleControl = null;

    public TranslateUtil(
            List<Locale> supportedLocales,
            boolean checkDefaultLocale,
            String emptyValueOverride) {
        this(supportedLocales);
        this.checkDefaultLocale = checkDefaultLocale;
        this.emptyValueOverride = emptyValueOverride;
    }

    private TranslateUtil(List<Locale> supportedLocales) {
        this.supportedLocales.addAll(supportedLocales);
        for (Locale locale : supportedLocales) {
            // Every supported locale gets a list up front, so loadBundle can append without a null
            // check.
            bundlesByLocale.put(locale, new ArrayList<ResourceBundle>());
        }

        InputStream in = null;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            in = cl.getResourceAsStream("installed.properties");
            if (in != null) {
                Properties props = new Properties();
                props.load(in);
                // The pseudo flag comes from installed.properties on the context class loader. If
                // the file is missing or unreadable, the flag stays false.
                isPseudoTranslation =
                    Boolean.parseBoolean((String)props.get(IS_PSEUDO_TRANSLATION));
            }
        }
        catch (IOException e) {
            // Ignore this
        }
        finally {
            IO.close(in);
        }
    }

    /**
     * Loads a resource bundle for every supported locale.
     * @param bundleName Name of the resource bundle to load (base name)
     */
    public void loadBundle(String bundleName) {
        // Each call appends, so bundles loaded earlier take precedence for keys that have
        // non-empty values.
        for (Locale locale : supportedLocales) {
            ResourceBundle localeBundle;
            if (bundleControl == null) {
                localeBundle = ResourceBundle.getBundle(bundleName, locale);
            }
            else {
                localeBundle = ResourceBundle.getBundle(bundleName, locale, bundleControl);
            }

            bundlesByLocale.get(locale).add(localeBundle);
        }
    }

    public void setCurrentLocale(Locale locale) {
        if (locale == null) {
            // Passing null clears this thread's binding.
            localeBinding.remove();
        }
        else {
            localeBinding.set(locale);
        }
    }

    public Locale getCurrentLocale() {
        Locale result = localeBinding.get();
        // A locale that is bound but not supported still falls back to DEFAULT_LOCALE.
        if (result == null || !supportedLocales.contains(result)) {
            result = DEFAULT_LOCALE;
        }
        return result;
    }

    public String getEmptyValueOverride() {
        return emptyValueOverride;
    }

    public List<ResourceBundle> getResourceBundlesForLocale(Locale locale) {
        return bundlesByLocale.get(locale);
    }

    /**
     * This method translates a string into the current locale.
     *
     * @param key to translate
     * @param arguments values substituted for '%' tokens
     * @return the translated string
     */
    public String getValue(String key,
                           Object... arguments) {
        Locale locale = getCurrentLocale();

        // Attempt to find a translation for the key.
        String result = getTranslationFromLocale(key, locale);

        // If we don't have a translation, try trimming the string
        if (result == null) {
            // Trims the key and reduces each whitespace run to the run's last character. For
            // example, "Hello \n\tworld" becomes "Hello\tworld".
            result = getTranslationFromLocale(key.trim().replaceAll("(\\s)+", "$1"), locale);
        }

        // If we still don't have a translation, start stripping whitespace.
        if (result == null) {
            // This retry is not trimmed. Tabs and newlines become spaces and runs of spaces
            // collapse, so "Hello \n\tworld" becomes "Hello world".
            String tmpKey = key;
            tmpKey = tmpKey.replace('\n', ' ');
            tmpKey = tmpKey.replace('\t', ' ');
            tmpKey = tmpKey.replaceAll(" +", " ");
            result = getTranslationFromLocale(tmpKey, locale);
        }

        // If we still don't have a translation and fallback to the default locale is enabled
        if (result == null && checkDefaultLocale) {
            // Only the raw key is tried in the default locale; the whitespace variants are not.
            result = getTranslationFromLocale(key, getDefaultLocale());
        }

        // If we still don't have a translation, check to see if there was a value
        // registered for empty values.  If so, use that.  Otherwise, we return
        // the field name.
        if (result == null) {
            // Arguments are still substituted into the override or the key.
            if (emptyValueOverride != null) {
                result = emptyValueOverride;
            }
            else {
                result = key;
            }
        }

        // Substitute any wildcards in the result.
        result = substituteWildcards(result, arguments);

        return result;
    }

    private String getTranslationFromLocale(String key, Locale locale){
        String result = null;

        if (bundlesByLocale.containsKey(locale)) {
            for (ResourceBundle bundle : bundlesByLocale.get(locale)) {
                if (bundle.containsKey(key)) {
                    String bundleResult = bundle.getString(key);
                    // Empty values are skipped, so a later bundle can supply the key. A locale
                    // with no bundle list yields null.
                    if (!StringUtils.isEmpty(bundleResult)) {
                        try {
                            // Pseudo-translation values are never re-decoded.
                            if (isPseudoTranslation || locale.toString().equals(RPX_LOCALE)) {
                                // Use the value as it is
                                result = bundleResult;
                            }
                            else {
                                if (isLatin1Bundle()) {
                                    result = new String(bundleResult.getBytes("ISO-8859-1"), "UTF-8");
                                }
                                else {
                                    result = bundleResult;
                                }
                            }
                            // This check runs only when assertions are enabled. U+FFFD means the
                            // bytes did not decode as UTF-8.
                            assert(!result.contains("\uFFFD")) : "Found illegal character \uFFFD in message for key " + key;
                            return result;
                        }
                        catch (UnsupportedEncodingException e) {
                            // ISO-8859-1 and UTF-8 must exist on every Java platform, so this is
                            // not expected to run.
                            throw new RuntimeException(
                            "Could not convert string to UTF", e);
                        }
                    }
                }
            }
            return result;
        }

        return result;
    }

    /**
     * Loops through the result, and substitute '%' tokens with the arguments.
     * @param result The string to substitute arguments into
     * @param arguments The arguments to substitute
     * @return A new string
     */
    public String substituteWildcards(String result,
                                      Object... arguments) {
        int scanIndex = 0;
        int argCount = 0;
        int tokenlength = 1;
        boolean hasToken = false;
        int argNum = argCount;

        // With no arguments the string is returned unchanged, including any "%s" tokens.
        if (arguments == null || arguments.length == 0) {
            return result;
        }

        while (scanIndex > -1) {
            scanIndex = result.indexOf("%", scanIndex);
            if (scanIndex > -1) {
                if (scanIndex == result.length() - 1) {
                    // % at end of string
                }
                else if (result.charAt(scanIndex + 1) == 's') {
                    argCount++;
                    tokenlength = 2;
                    argNum = argCount;
                    hasToken = true;
                }
                else {
                    tokenlength = 1;
                    while (result.length() > scanIndex + tokenlength
                            && Character.isDigit(result.charAt(scanIndex + tokenlength))) {
                        tokenlength++;
                    }
                    if (tokenlength > 1) {
                        argCount++;
                        argNum = Integer.parseInt(result.substring(scanIndex + 1, scanIndex + tokenlength));
                        hasToken = true;
                    }
                }

                if (hasToken) {
                    hasToken = false;
                    String tokenValue = result.substring(scanIndex, (scanIndex + tokenlength));
                    if (arguments.length >= argNum
                            && argNum > 0) {
                        Object tokenValObject = arguments[argNum - 1];
                        if (tokenValObject != null) {
                            tokenValue = tokenValObject.toString();
                        }
                    }
                    String resultBeforeToken = result.substring(0, scanIndex);
                    String resultAfterToken = result.substring(scanIndex + tokenlength);
                    result = resultBeforeToken + tokenValue + resultAfterToken;
                    // Scanning resumes after the inserted text, so a '%' inside an argument value
                    // is never expanded.
                    scanIndex += tokenValue.length();
                }
                else {
                    // A '%' followed by neither 's' nor a digit is left as is. A trailing '%' also
                    // ends up here, and the next indexOf then returns -1.
                    scanIndex++;
                }
            }
        }
        return result;
    }

    public void setResourceBundleControl(ResourceBundle.Control bundleControl) {
        this.bundleControl = bundleControl;
    }
}
