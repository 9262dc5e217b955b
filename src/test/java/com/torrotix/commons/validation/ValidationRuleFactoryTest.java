/*
 * Builds validation rules from an XML rule collection and from rule objects added in code, then
 * counts the failures each rule set reports. A failing validate throws a single
 * ValidationException whose array holds a failure for each rule that refused the value. The counts
 * therefore show how many rules failed on one value.
 */
package com.torrotix.commons.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrotix.commons.validation.domain.DomainValidationRuleConfigurator;
import com.torrotix.commons.validation.format.NoSpaceValidationRule;
import com.torrotix.commons.validation.format.RequiredValueValidationRule;
import com.torrotix.commons.validation.format.YesNoValidationRule;
import com.torrotix.commons.validation.rules.NonEmptyCollectionRule;
import com.torrotix.commons.validation.rules.NumericValueRule;
import com.torrotix.commons.validation.rules.RequiredValueRule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class ValidationRuleFactoryTest {

    /**
     * Target object for the domain rules, which name its fields in the XML.
     */
    public static class Agent {
        public String name;
        public int port;
        public List<String> hosts;

        Agent(String name, int port, List<String> hosts) {
            this.name = name;
            this.port = port;
            this.hosts = hosts;
        }
    }

    public static class Ports {
        public int[] ports;

        Ports(int... ports) {
            this.ports = ports;
        }
    }

    /**
     * Builds one validator element: the rule class name, its own settings, and the field it checks
     * under the domain configurator.
     */
    private static String rule(Class<?> rule, String config, String field) {
        return "<validator name='" + rule.getName() + "'>" + config + "<domain><fieldName>" + field
                + "</fieldName></domain></validator>";
    }

    /**
     * Returns how many rule failures one rejected value produces; the test fails if validate
     * accepts the value.
     */
    private static int failures(ValidationRules rules, Object value, String resolver) {
        return assertThrows(ValidationException.class, () -> rules.validate(value, resolver))
                .getValidationExceptionArray().length;
    }

    @Test
    void configuredRulesAcceptAndRefuseValues() throws Exception {
        String xml = "<rule_collection name='agent'><validatorConfigurator name='domain'>"
                + DomainValidationRuleConfigurator.class.getName() + "</validatorConfigurator>"
                + rule(NumericValueRule.class, "<lowerBound>1</lowerBound><upperBound>65535</upperBound>", "port")
                + rule(RequiredValueRule.class, "", "name")
                + rule(NonEmptyCollectionRule.class, "", "hosts") + "</rule_collection>";
        // The factory reads the XML from a stream; the resolver name domain passed to validate
        // matches the configurator registered here.
        ValidationRules fields = ValidationRuleFactory.getValidationRuleFactory(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getValidationRules();
        fields.validate(new Agent("a", 1, List.of("h")), "domain");
        // Both port bounds are inclusive, and a name of one space counts as present.
        fields.validate(new Agent(" ", 65535, List.of("h")), "domain");
        assertEquals(1, failures(fields, new Agent("a", 65536, List.of("h")), "domain"));
        // Empty name, port 0 and an empty host list each break one rule, giving 3.
        assertEquals(3, failures(fields, new Agent("", 0, List.of()), "domain"));
        // A null name fails only the required rule.
        assertEquals(1, failures(fields, new Agent(null, 80, List.of("h")), "domain"));

        // a primitive array is checked by its length
        ValidationRules ports = ValidationRuleFactory.getValidationRuleFactory(new ByteArrayInputStream(
                ("<rule_collection name='ports'>" + rule(NonEmptyCollectionRule.class, "", "ports")
                        + "</rule_collection>").getBytes(StandardCharsets.UTF_8))).getValidationRules();
        // One element passes; an empty int array fails the non-empty rule.
        ports.validate(new Ports(80), "domain");
        assertEquals(1, failures(ports, new Ports(), "domain"));

        ValidationRules answer = new ValidationRules();
        answer.addRule(new YesNoValidationRule());
        answer.addRule(new NoSpaceValidationRule());
        answer.addRule(new RequiredValueValidationRule());
        // Yes/no answers are accepted in any letter case, as single letters, and as true or false.
        for (String ok : new String[] {"y", "No", "YES", "true", "False"}) {
            answer.validate(ok);
        }
        assertEquals(1, failures(answer, "maybe", null));
        // no way fails the yes/no and no-space rules; a single space fails two of the three rules.
        assertEquals(2, failures(answer, "no way", null));
        assertEquals(2, failures(answer, " ", null));
    }
}
