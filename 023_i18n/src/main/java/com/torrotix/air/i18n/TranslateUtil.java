/*
 * Translates message keys into text for a per-thread current locale, using resource bundles
 * registered per supported locale, and fills %s and %<n> placeholders with arguments. A shared
 * instance is built by init, or lazily with no supported locales by getInstance; loadBundle must
 * then be called for each bundle name so that getValue has anything to search. Callers bind a
 * locale to the thread with setCurrentLocale, and getLocaleForRequestHeader can choose that locale
 * from an Accept-Language header. getValue reads the binding, searches that locale's bundles and
 * optionally the default locale's, and otherwise falls back to an override string or the key
 * before substituting placeholders.
 */
package com.torrotix.air.i18n;

import com.torrotix.commons.util.IO;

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

public class TranslateUtil {
    /**
     * Replaced by each init call, which discards any bundles loaded into the previous instance.
     */
    private static TranslateUtil instance = null;
    /**
     * Holds each thread's locale separately; a thread that never set one, or set an unsupported
     * one, resolves to DEFAULT_LOCALE in getCurrentLocale.
     */
    private static final ThreadLocal<Locale> localeBinding = new ThreadLocal<Locale>();
    private static final String IS_PSEUDO_TRANSLATION = "pseudoTranslation";
    /**
     * Locale string whose bundle values are used as read, skipping the UTF-8 reinterpretation in
     * getTranslationFromLocale.
     */
    private static final String RPX_LOCALE = "rpx_RPX";

    /**
     * Static and shared by every instance and thread, so setDefaultLocale changes it for all
     * callers, including an instance created by a later init.
     */
    private static Locale DEFAULT_LOCALE = Locale.US;

    public static String i18n(String key, Object... arguments) {
        return getInstance().getValue(key, arguments);
    }

    public static String i18n(String key, List<Object> arguments) {
        return getInstance().getValue(key, arguments.toArray());
    }

    /**
     * Without a prior init this builds an instance with no locales and no bundles, so getValue
     * returns the key with its placeholders substituted.
     */
    public static TranslateUtil getInstance() {
        if (instance == null) {
            instance = new TranslateUtil(new ArrayList<Locale>());
        }

        return instance;
    }

    /**
     * Initializes the shared TranslateUtil with a list of supported locales.  When checkDefaultLocale
     * is set, a key missing from the current locale's bundles is also looked up in the default locale.
     * If emptyValueOverride is not null, it is returned instead of the key when no translation is found.
     *
     * @param supportedLocales
     * @param checkDefaultLocale
     * @param emptyValueOverride
     */
    public static void init(List<Locale> supportedLocales, boolean checkDefaultLocale, String emptyValueOverride) {
        instance = new TranslateUtil(supportedLocales, checkDefaultLocale, emptyValueOverride);
    }

    /**
     * Initializes the shared TranslateUtil with a list of supported locales.  Keys are only looked up
     * in the current locale's bundles, and the key itself is returned if no match is found.
     *
     * @param supportedLocales
     */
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
     * Picks the supported locale that best matches an Accept-Language header. Entries are split on
     * commas, each takes its q value or 1, is lowercased with '-' turned into '_', and is matched
     * as a prefix of each supported locale's lowercased string. A match replaces the current
     * choice only at strictly higher priority, so among equal priorities the first listed entry
     * wins, and q=0 entries never match. With en_US and fr_FR supported, "fr;q=0.8, en" first
     * picks fr_FR at 0.8, then "en" at 1 replaces it with en_US. With no match the default locale
     * is returned.
     */
    public static Locale getLocaleForRequestHeader(String acceptLanguageHeader) {
        Locale result = getDefaultLocale();
        double fallbackLocalePriority = 0;
        if (!StringUtils.isEmpty(acceptLanguageHeader)) {
            for (String acceptLanguage : acceptLanguageHeader.split(",")) {
                double currentLocalePriority = 1;
                String acceptLocaleString = acceptLanguage.trim();
                // Only when both ';' and '=' appear is a priority read, taken from after the first
                // '=' of the second segment whatever the parameter's name.
                if (acceptLanguage.contains(";") && acceptLanguage.contains("=")) {
                    acceptLocaleString = acceptLanguage.split(";")[0].trim();

                    // A malformed priority such as "q=high" or "q=" prints a stack trace and
                    // leaves the entry at priority 1.
                    try {
                        String priorityString = acceptLanguage.split(";")[1].split("=")[1];
                        currentLocalePriority = Double.valueOf(priorityString.trim());
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                // Turns "en-US" into "en_us" so it can be compared with a lowercased
                // Locale.toString value such as "en_us".
                acceptLocaleString = acceptLocaleString.toLowerCase().replace('-', '_');
                if (currentLocalePriority > fallbackLocalePriority) {
                    for (Locale supportedLocale : getInstance().supportedLocales) {
                        String supportedLocaleString = supportedLocale.toString().toLowerCase();
                        // A prefix match keeps scanning so that a later exact match can win;
                        // without an exact match the last prefix match in supportedLocales order
                        // is kept, so "en" against en_GB then en_US yields en_US.
                        if (supportedLocaleString.startsWith(acceptLocaleString)) {
                            result = supportedLocale;
                            fallbackLocalePriority = currentLocalePriority;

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

    private List<Locale> supportedLocales = new ArrayList<Locale>();
    /**
     * Each list is in loadBundle order, which is also lookup precedence: the first bundle holding
     * a non-empty value for a key wins.
     */
    private Map<Locale, List<ResourceBundle>> bundlesByLocale = new HashMap<Locale, List<ResourceBundle>>();
    private String emptyValueOverride = null;
    private boolean checkDefaultLocale = false;
    /**
     * Set from the pseudoTranslation entry of installed.properties; when true, no bundle value is
     * reinterpreted as UTF-8.
     */
    private boolean isPseudoTranslation = false;

    public TranslateUtil(List<Locale> supportedLocales, boolean checkDefaultLocale, String emptyValueOverride) {
        this(supportedLocales);
        this.checkDefaultLocale = checkDefaultLocale;
        this.emptyValueOverride = emptyValueOverride;
    }

    /**
     * Gives every supported locale an empty bundle list up front so that loadBundle can append to
     * it directly. A missing installed.properties, or an IOException while reading it, leaves
     * pseudo-translation off.
     */
    private TranslateUtil(List<Locale> supportedLocales) {
        this.supportedLocales.addAll(supportedLocales);

        // prepare bundle map
        for (Locale locale : supportedLocales) {
            bundlesByLocale.put(locale, new ArrayList<ResourceBundle>());
        }

        InputStream in = null;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            in = cl.getResourceAsStream("installed.properties");
            if (in != null) {
                Properties props = new Properties();
                props.load(in);
                isPseudoTranslation = Boolean.parseBoolean((String)props.get(IS_PSEUDO_TRANSLATION));
            }
        }
        catch (IOException e) {
            // we do nothing here
        }
        finally {
            IO.close(in);
        }
    }

    /**
     * ResourceBundle.getBundle applies its own locale fallback and throws MissingResourceException
     * when no bundle exists. Each new bundle is appended after those loaded earlier, so the
     * earlier ones take precedence.
     */
    public void loadBundle(String bundleName) {
        for (Locale locale : supportedLocales) {
            ResourceBundle localeBundle = ResourceBundle.getBundle(bundleName, locale);
            bundlesByLocale.get(locale).add(localeBundle);
        }
    }

    public void setCurrentLocale(Locale locale) {
        if (locale == null) {
            localeBinding.remove();
        }
        else {
            localeBinding.set(locale);
        }
    }

    public Locale getCurrentLocale() {
        Locale result = localeBinding.get();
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
     * Tries the exact key in the current locale, then the same key with whitespace runs collapsed,
     * then the exact key in the default locale if checkDefaultLocale is set, and finally
     * emptyValueOverride or the key. Placeholders are substituted in whichever string results, so
     * a key returned as-is still has its %s tokens filled.
     */
    public String getValue(String key, Object... arguments) {
        Locale locale = getCurrentLocale();

        String result = getTranslationFromLocale(key, locale);
        if (result==null) {
            // Each run of whitespace shrinks to its last character, because the group captures
            // only the final repetition; "a", two spaces and a tab, then "b" becomes "a", a tab,
            // "b".
            String keyForSlashSearch = key.replaceAll("(\\s)+", "$1");
            result = getTranslationFromLocale(keyForSlashSearch, locale);
        }

        if (result == null && checkDefaultLocale) {
            result = getTranslationFromLocale(key, getDefaultLocale());
        }

        if (result == null) {
            if (emptyValueOverride != null) {
                result = emptyValueOverride;
            }
            else {
                result = key;
            }
        }

        // handle substitutions
        result = substituteWildcards(result, arguments);

        return result;
    }

    /**
     * Returns null when the locale has no bundle list or no bundle holds a non-empty value, which
     * lets getValue move to its next fallback; an empty string counts as missing.
     */
    private String getTranslationFromLocale(String key, Locale locale) {
        String result = null;
        if (bundlesByLocale.containsKey(locale)) {
            for (ResourceBundle bundle : bundlesByLocale.get(locale)) {
                if (bundle.containsKey(key)) {
                    String bundleResult = bundle.getString(key);
                    if (!StringUtils.isEmpty(bundleResult)) {
                        try {
                            // if the translation to UTF is already done or is a pseudo translation return
                            // the existing result
                            if (isPseudoTranslation || locale.toString().equals(RPX_LOCALE)) {
                                result = bundleResult;
                            }
                            else {
                                // Reinterprets each character's Latin-1 byte as UTF-8, turning
                                // UTF-8 text that was read as ISO-8859-1 back into the intended
                                // characters.
                                result = new String(bundleResult.getBytes("ISO-8859-1"), "UTF-8");
                            }
                            break;
                        }
                        catch (UnsupportedEncodingException e) {
                            throw new RuntimeException("Could not convert string to UTF", e);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Replaces each %s with the next argument in sequence and each % followed by digits with the
     * argument of that 1-based number; a % followed by anything else, or at the very end, is left
     * alone. Numbered tokens also advance the sequence counter, so "%2 %s" with ("a", "b") gives
     * "b b". A token numbered 0, numbered beyond the arguments, or whose argument is null stays as
     * written.
     */
    public String substituteWildcards(String result, Object... arguments) {
        int scanIndex = 0;
        int argCount = 0;
        int argNum = argCount;
        int tokenlength = 1;
        boolean hasToken = false;

        while (scanIndex > -1) {
            scanIndex = result.indexOf("%", scanIndex);

            if (scanIndex > -1) {
                if (scanIndex != (result.length() - 1)) {
                    if (result.charAt(scanIndex + 1) == 's') {
                        argNum = ++argCount;
                        tokenlength = 2;
                        hasToken = true;
                    }
                    else {
                        tokenlength = 1;
                        while (result.length() > scanIndex + tokenlength && Character.isDigit(result.charAt(scanIndex + tokenlength))) {
                            tokenlength++;
                        }
                        if (tokenlength > 1) {
                            argNum = ++argCount;
                            // A digit run too long for an int makes parseInt throw
                            // NumberFormatException.
                            argNum = Integer.parseInt(result.substring(scanIndex + 1, scanIndex + tokenlength));
                            hasToken = true;
                        }
                    }
                }

                if (hasToken) {
                    hasToken = false;
                    String tokenValue = result.substring(scanIndex, scanIndex + tokenlength);

                    if (argNum > 0 && arguments.length >= argNum) {
                        Object tokenValObject = arguments[argNum-1];
                        if (tokenValObject != null) {
                            // use the argument's string value for the token
                            tokenValue = tokenValObject.toString();
                        }
                    }

                    String resultBeforeToken = result.substring(0, scanIndex);
                    String resultAfterToken = result.substring(scanIndex + tokenlength);
                    result = resultBeforeToken + tokenValue + resultAfterToken;
                    // Resumes after the inserted text, so a % inside an argument's value is never
                    // read as a token.
                    scanIndex = scanIndex + tokenValue.length();
                }
                else {
                    // Steps past a % that starts no token; once past the end, indexOf returns -1
                    // and the loop stops.
                    scanIndex++;
                }
            }
        }

        return result;
    }
}
