/*
 * Configures a NumericValueRule: after the base configurator handles the element, optional
 * lowerBound and upperBound child texts are parsed as integers and set on the rule.
 */
package com.torrotix.commons.validation.rules;

import com.torrotix.commons.validation.ValidationConfigurationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRuleConfigurator;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class NumericValueRuleConfigurator extends ValidationRuleConfigurator {
    private static String LOWER_BOUND_KEY = "lowerBound";
    private static String UPPER_BOUND_KEY = "upperBound";

    /**
     * @see com.torrotix.commons.validation.ValidationRuleConfigurator#configureRule(ValidationRule,
     *      Element)
     */
    public void configureRule(ValidationRule validationRule, Element validationElement)
            throws ValidationConfigurationException {

        super.configureRule(validationRule, validationElement);

        // The casts assume a NumericValueRule; a ClassCastException, like a bound text that is not
        // an integer, is caught and rethrown as ValidationConfigurationException.
        try {
            String bound = DOMUtils.getFirstChildText(validationElement, LOWER_BOUND_KEY);
            // A missing child leaves that bound null, so lowerBound 1 alone accepts any value of 1
            // or more.
            if (bound != null) {
                ((NumericValueRule) validationRule).setLowerBound(Integer.valueOf(bound));
            }

            bound = DOMUtils.getFirstChildText(validationElement, UPPER_BOUND_KEY);
            if (bound != null) {
                ((NumericValueRule) validationRule).setUpperBound(Integer.valueOf(bound));
            }
        }
        catch (Exception e) {
            throw new ValidationConfigurationException(e);
        }
    }
}
