/*
 * Sets up the global translator with English and French, loads a test bundle, then checks
 * translations with positional arguments in both locales. It also checks a key with no
 * translation, the JSON built from a locale's bundles, and locale selection from an
 * Accept-Language style header. Global state is reset in finally.
 */
package com.torrotix.air.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Locale;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Translations from loaded bundles for the thread's locale, and a locale's bundles as JSON. */
class TranslateUtilTest {

    @Test
    void translatesWithArgumentsAndGeneratesJsonForALocale() throws Exception {
        // init and the current locale are global, so finally restores them for other tests.
        TranslateUtil.init(Arrays.asList(Locale.ENGLISH, Locale.FRENCH));
        TranslateUtil util = TranslateUtil.getInstance();
        util.loadBundle("com.torrotix.air.i18n.TestMessages");
        try {
            util.setCurrentLocale(Locale.FRENCH);
            assertEquals("\u00c9tape Copy en \u00e9chec (code 2)", TranslateUtil.i18n("Step %1 failed (code %2)", "Copy", 2));
            // Runs of spaces and a newline in the key still match the same entry, so whitespace is
            // normalised before lookup.
            assertEquals("\u00c9tape Copy en \u00e9chec (code 2)", TranslateUtil.i18n("Step   %1 failed\n(code %2)", "Copy", 2));
            // A key found in no bundle is used as it stands, and its %s placeholders are filled in
            // order.
            assertEquals("No bundle has x, y", TranslateUtil.i18n("No bundle has %s, %s", "x", "y"));
            util.setCurrentLocale(Locale.ENGLISH);
            // Only one argument is given, so %2 is left in the text.
            assertEquals("Step Copy failed (code %2)", TranslateUtil.i18n("Step %1 failed (code %2)", "Copy"));

            JSONObject json = TranslationJsonGenerator.getInstance().generateJsonForLocale(Locale.FRENCH);
            assertEquals("D'accord", json.getString("OK"));
            assertEquals("\u00c9tape %1 en \u00e9chec (code %2)", json.getString("Step %1 failed (code %2)"));
            assertEquals("OK", TranslationJsonGenerator.getInstance().generateJsonForLocale(Locale.ENGLISH).getString("OK"));

            // an entry with an empty q value keeps priority 1
            assertEquals(Locale.FRENCH, TranslateUtil.getLocaleForRequestHeader("fr;q=, en;q=0.5"));
        }
        finally {
            util.setCurrentLocale(null);
            TranslateUtil.init(Arrays.<Locale>asList());
        }
    }
}
