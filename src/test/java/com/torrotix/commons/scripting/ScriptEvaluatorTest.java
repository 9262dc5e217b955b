/*
 * Checks ScriptEvaluator across BeanShell, Groovy and JavaScript: plain evaluation, evaluation
 * with a bound variable, errors reported as ScriptException, and inline ${lang:...} scripts built
 * by InlineScriptHelper.
 */
package com.torrotix.commons.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ScriptEvaluatorTest {

    @Test
    void evaluatesBeanShellGroovyAndJavaScript() throws Exception {
        assertEquals(3, ScriptEvaluator.evaluate("1 + 2", ScriptLanguage.BEANSHELL));
        assertEquals(6, ScriptEvaluator.evaluate("[1, 2, 3].sum()", ScriptLanguage.GROOVY));
        // Every language must see the map entry name as a script variable; the assertion message
        // names the language that fails.
        for (ScriptLanguage lang : ScriptLanguage.values()) {
            Object result = ScriptEvaluator.evaluate(new ScriptMetaData(lang, "name.toUpperCase()"),
                    Collections.singletonMap("name", "abc"), null, new BSFManagerHandle());
            assertEquals("ABC", result, lang.toString());
        }
        // JavaScript may return its number as a type other than Integer, so only the int value is
        // compared.
        assertEquals(42, ((Number) ScriptEvaluator.evaluate("6 * 7", ScriptLanguage.JAVASCRIPT)).intValue());
        assertThrows(ScriptException.class, () -> ScriptEvaluator.evaluate("nosuchvar.x", ScriptLanguage.JAVASCRIPT));
        assertThrows(ScriptException.class, () -> ScriptEvaluator.parseScript("def x = {", ScriptLanguage.GROOVY));
        assertThrows(ScriptException.class, () -> ScriptEvaluator.parseScript("int x = ;", ScriptLanguage.BEANSHELL));
    }

    @Test
    void inlineScriptsRunInTheirLanguage() throws Exception {
        InlineScriptHelper helper = InlineScriptHelper.getInstance();
        // In the Java literal \\} becomes \} in the text, an escaped brace that does not end the
        // placeholder; the result {1} shows the backslash is dropped before evaluation.
        ScriptMetaData bsh = helper.createScriptMetaData("${bsh:\"{\" + 1 + \"\\}\"}");
        assertEquals("{1}", ScriptEvaluator.evaluate(bsh, null, null, null));
        // The map [a: 2] gives k = a and v = 2, and the string a repeated twice is aa.
        ScriptMetaData gvy = helper.createScriptMetaData("${gvy:[a: 2].collect { k, v -> k * v \\}.join()}");
        assertEquals(ScriptLanguage.GROOVY, gvy.getLanguage());
        assertEquals("aa", ScriptEvaluator.evaluate(gvy, null, null, null));
        // A js prefix yields no script metadata.
        assertNull(helper.createScriptMetaData("${js:1}"));
    }
}
