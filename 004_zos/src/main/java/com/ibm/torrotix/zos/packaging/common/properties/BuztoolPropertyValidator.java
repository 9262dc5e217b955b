package com.ibm.torrotix.zos.packaging.common.properties;

import com.ibm.torrotix.zos.packaging.common.InputValidator;

import java.util.HashSet;
import java.util.Set;

public class BuztoolPropertyValidator {
    /**
     * Built once when the class loads, from every BuztoolPropertyKeyword value.
     */
    private static final Set<String> allowedProperties = new HashSet<String>() {{
        for (BuztoolPropertyKeyword buztoolPropertyKeyword : BuztoolPropertyKeyword.values()) {
            add(buztoolPropertyKeyword.getValue().toUpperCase());
        }
    }};

    /**
     * Validates the input buzTool property by checking if it is valid i.e.
     * starts with DEPLOYTYPE. or matches any of the values in
     * {@link BuztoolPropertyKeyword}, and that its value is not empty.
     *
     * @param propertyName Input buzTool property name.
     * @param propertyValue Property value.
     */
    public static void validateProperty(String propertyName, String propertyValue) {
        InputValidator.validateForEmpty("Buztool Property", propertyName);
        // A name is rejected only if it has neither the DEPLOYTYPE. prefix nor a known keyword, so
        // any DEPLOYTYPE. suffix passes. The match is case-sensitive, so callers must upper-case
        // first.
        if (isPropertyNotStartingWithDeployTypePrefix(propertyName) && isPropertyNotOneOfTheAllowedProperties(propertyName)) {
            throw new InvalidBuztoolPropertyException("Invalid Buztool Property " + propertyName);
        }
        // The value is checked only after the name passes, and its content is not checked against
        // DeployType here.
        InputValidator.validateForEmpty("Value of Buztool Property " + propertyName, propertyValue);
    }

    private static boolean isPropertyNotOneOfTheAllowedProperties(String propertyName) {
        return !allowedProperties.contains(propertyName);
    }

    private static boolean isPropertyNotStartingWithDeployTypePrefix(String propertyName) {
        return !propertyName.startsWith(BuztoolPropertyConstants.DEPLOY_TYPE_PREFIX);
    }
}
