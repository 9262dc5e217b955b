package com.torrotix.commons.validation;

import org.w3c.dom.Element;

/**
 * Sets up a {@link ValidationRule} from its element of a rule XML file. Subclasses read their settings
 * from the element; the base class reads none.
 */
public abstract class ValidationRuleConfigurator {

    public void configureRule(ValidationRule validationRule, Element validationElement)
            throws ValidationConfigurationException {
    }
}
