/*
 * Builds a field target resolver from a rule's XML element and attaches it to the rule under the
 * element's tag name.
 */
package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationConfigurationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRuleConfigurator;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class DomainValidationRuleConfigurator extends ValidationRuleConfigurator {
    private static String FIELD_NAME_KEY = "fieldName";
    private static String FIELD_GETTER_KEY = "fieldGetter";

    /**
     * The fieldName and fieldGetter child elements are both optional: a missing one leaves that
     * resolver property null, and the resolver is registered even when both are absent. Any
     * failure while reading them is wrapped in ValidationConfigurationException, and then nothing
     * is registered.
     */
    public void configureRule(ValidationRule validationRule, Element validationElement) throws ValidationConfigurationException {
        DomainValidationRuleTargetResolver targetResolver = new DomainValidationRuleTargetResolver();
        
        try {
            // configure the field name
            String fieldName = DOMUtils.getFirstChildText(validationElement, FIELD_NAME_KEY);
            if (fieldName != null) {
                targetResolver.setFieldName(fieldName);
            }
            
            // configure the field getter
            String fieldGetter = DOMUtils.getFirstChildText(validationElement, FIELD_GETTER_KEY);
            // When both are set, the resolver reads the value through the getter and uses the
            // field name only as its target id.
            if (fieldGetter != null) {
                targetResolver.setFieldGetter(fieldGetter);
            }
        }
        catch (Exception e) {
            throw new ValidationConfigurationException(e);
        }
        
        validationRule.addTargetResolver(validationElement.getTagName(), targetResolver);
    }
}
