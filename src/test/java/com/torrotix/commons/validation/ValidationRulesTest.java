/*
 * Checks single-value rules used for agent settings: a JRE home rule that accepts a directory
 * containing bin/java, and a socket port rule with range and format limits. It then shows that a
 * rule set runs every rule and reports all failures together.
 */
package com.torrotix.commons.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrotix.commons.validation.format.JreHomeValidationRule;
import com.torrotix.commons.validation.format.SocketPortValidationRule;
import com.torrotix.commons.validation.format.YesNoValidationRule;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationRulesTest {

    @Test
    void agentRulesAcceptAndRefuseValues(@TempDir Path dir) throws Exception {
        // the agent's upgrade check: a JRE home needs bin/java (or bin/java.exe)
        Files.createDirectories(dir.resolve("jre/bin"));
        Files.createFile(dir.resolve("jre/bin/java"));
        ValidationRules jre = new ValidationRules();
        jre.addRule(new JreHomeValidationRule());
        jre.validate(dir.resolve("jre").toString());
        // A blank value is accepted rather than checked as a path.
        jre.validate(" ");
        // The temp dir has jre/bin/java below it but no bin/java of its own, so it is refused.
        assertThrows(ValidationException.class, () -> jre.validate(dir.toString()));

        ValidationRules port = new ValidationRules();
        port.addRule(new SocketPortValidationRule());
        port.validate("0");
        port.validate("65535");
        // Refused: a port above 65535, a negative, a number with a leading space, and text.
        for (String bad : new String[] {"65536", "-1", " 80", "http"}) {
            assertThrows(ValidationException.class, () -> port.validate(bad));
        }

        // every rule runs; all failures come back in one exception
        port.addRule(new YesNoValidationRule());
        // The empty string passes both the port and the yes/no rule; maybe fails both, giving two
        // failures.
        port.validate("");
        ValidationException e = assertThrows(ValidationException.class, () -> port.validate("maybe"));
        assertEquals(2, e.getValidationExceptionArray().length);
    }
}
