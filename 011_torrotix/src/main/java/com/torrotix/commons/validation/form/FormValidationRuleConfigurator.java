/*
 * Configures a form validation rule from its XML element: a new FormValidationRuleTargetResolver
 * takes the text of the element's fieldName child, when present, and is registered on the rule
 * under the element's tag name.
 */
package com.torrotix.commons.validation.form;

import com.torrotix.commons.validation.ValidationConfigurationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRuleConfigurator;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class FormValidationRuleConfigurator extends ValidationRuleConfigurator {
    private static String FIELD_NAME_KEY = "fieldName";

    /**
     * @see com.torrotix.commons.validation.ValidationRuleConfigurator#configureRule(ValidationRule, Element)
     */
    public void configureRule(ValidationRule validationRule, Element validationElement)
            throws ValidationConfigurationException {
        FormValidationRuleTargetResolver targetResolver =
                new FormValidationRuleTargetResolver();
        // Any failure reading the child text becomes a ValidationConfigurationException, and the
        // resolver is then not registered.
        try {
            String fieldName = DOMUtils.getFirstChildText(validationElement, FIELD_NAME_KEY);
            if (fieldName != null) {
                targetResolver.setFieldName(fieldName);
            }
        }
        catch (Exception e) {
            throw new ValidationConfigurationException(e);
        }
        // Registration happens even without a fieldName child, leaving the resolver's field name
        // unset.
        validationRule.addTargetResolver(validationElement.getTagName(), targetResolver);
    }
}
