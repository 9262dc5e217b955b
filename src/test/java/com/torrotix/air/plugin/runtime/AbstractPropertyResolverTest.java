/*
 * Checks ${...} reference resolution by an anonymous subclass of AbstractPropertyResolver over a
 * fixed property map and a one-entry environment. The length limit system property is set in this
 * class's static initializer, so it is already in place whenever the resolver class first loads
 * during the test.
 */
package com.torrotix.air.plugin.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** ${...} resolution against step properties and the environment, within the length limit. */
class AbstractPropertyResolverTest {

    static {
        // read once when the resolver class loads
        System.setProperty("com.torrotix.air.plugin.runtime.AbstractPropertyResolver.lengthLimit", "200");
    }

    @Test
    void resolvesPropertyEnvironmentAndOptionalReferencesWithinTheLengthLimit() {
        Map<String, String> props = new HashMap<String, String>();
        props.put("name", "World");
        props.put("greeting", "Hello ${p:name}");
        props.put("a}b", "braced");
        props.put("ten", "0123456789");
        // Expands to ten copies of the ten-character value, giving 100 characters.
        props.put("hundred", "${p:ten}${p:ten}${p:ten}${p:ten}${p:ten}${p:ten}${p:ten}${p:ten}${p:ten}${p:ten}");
        AbstractPropertyResolver resolver = resolver(props, true);

        assertEquals("Hello World!", resolver.resolve("${p:greeting}!"));
        // With optionalBlank true, ${p?:missing} becomes empty, while an unknown ${p:missing} and
        // an unprefixed ${missing} stay as written.
        assertEquals("[] ${p:missing} ${missing}", resolver.resolve("[${p?:missing}] ${p:missing} ${missing}"));
        // env/ reads the combined environment. p:HOME_DIR also finds the environment value, since
        // the property map has no HOME_DIR, and property: works like p:.
        assertEquals("/home/agent /home/agent World", resolver.resolve("${env/HOME_DIR} ${p:HOME_DIR} ${property:name}"));
        // The backslash escapes the closing brace, so the key looked up is a}b.
        assertEquals("braced", resolver.resolve("${p:a\\}b}"));
        // With optionalBlank false, an unresolved optional reference is left unchanged.
        assertEquals("${p?:missing}", resolver(props, false).resolve("${p?:missing}"));
        assertEquals(100, resolver.resolve("${p:hundred}").length());
        // Three hundred-character expansions make 300 characters, above the limit of 200.
        assertThrows(ResolutionLengthLimitExceededException.class,
                () -> resolver.resolve("${p:hundred}${p:hundred}${p:hundred}"));
    }

    /**
     * preResolveWork does nothing here, so only the provider's maps affect the result.
     */
    private static AbstractPropertyResolver resolver(final Map<String, String> props, boolean optionalBlank) {
        return new AbstractPropertyResolver(new PluginPropertyProvider() {
            public Map<String, String> getProperties() {
                return props;
            }

            public Map<String, String> getCombinedEnvironment() {
                return Collections.singletonMap("HOME_DIR", "/home/agent");
            }
        }, optionalBlank) {
            @Override
            protected void preResolveWork(String scriptPart) {
            }
        };
    }
}
