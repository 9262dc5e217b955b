/*
 * Configurator for NonEmptyCollectionRule that adds no settings of its own; configureRule hands
 * the element straight to the base ValidationRuleConfigurator.
 */
package com.torrotix.commons.validation.rules;

import com.torrotix.commons.validation.ValidationConfigurationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRuleConfigurator;

import org.w3c.dom.Element;

public class NonEmptyCollectionRuleConfigurator extends ValidationRuleConfigurator {
    /**
     * @see com.torrotix.commons.validation.ValidationRuleConfigurator#configureRule(ValidationRule, Element)
     */
    public void configureRule(ValidationRule validationRule, Element validationElement)
            throws ValidationConfigurationException {
        super.configureRule(validationRule, validationElement);
    }
}
