package com.torrotix.commons.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds a collection of ValidationRules.  It provides an easy way
 * to group rules together and test an object using all the rules in this collection.
 * @see ValidationRule
 */
public class ValidationRules {
	private List ruleList = new ArrayList();

	/**
	 * This method adds a rule to this collection.
	 * @param rule
	 *
	 */
	public void addRule(ValidationRule rule) {
	    ruleList.add(rule);
	}
	/**
	 * This method adds all rules of the given collection to this collection.
	 * @param validationRules
	 *
	 */
    public void addValidationRules(ValidationRules validationRules) {
        if (validationRules != null) {
        	ValidationRule[] rules = validationRules.getRuleArray();
        	for (int i=0; i<rules.length; i++) {
                addRule(rules[i]);
        	}
        }
    }
	/**
	 * This method tests the passed in object against each validation rule contained in this
	 * collection of rules.
	 * @param obj
	 *
	 */
	public void validate(Object obj) throws ValidationException {
	    // A null configurator name selects the two-argument validate on each rule.
	    validate(obj, null);
	}
	/**
	 * This method tests the passed in object against each validation rule contained in this
	 * collection of rules.
	 * @param obj
	 *
	 */
	public void validate(Object obj, String configuratorName) throws ValidationException {
	    // Collects failures: every rule runs even after earlier ones fail. All failures come back
	    // as one exception, with each failure in its nested list and all their messages in its
	    // message list.
	    ValidationException container = new ValidationException();
		for (int i=0; i<ruleList.size(); i++) {
		    try {
		        ValidationRule rule = (ValidationRule)ruleList.get(i);
		        
		        if (configuratorName == null) {
		        	// Passing this collection lets a rule consult the other rules.
		        	rule.validate(obj, this);
		        }
		        else {
		        	rule.validate(obj, this, configuratorName);
		        }
		    }
		    catch (ValidationException ve) {
		        container.addValidationException(ve);
		    }
		}
		// Thrown only if at least one rule threw. An empty rule list never throws.
		if (!container.isEmpty()) {
		    throw container;
		}
	}
	/**
	 * Returns all rules contained in this collection.
	 *
	 */
	public ValidationRule[] getRuleArray() {
		ValidationRule[] result = new ValidationRule[ruleList.size()];
		return (ValidationRule[])ruleList.toArray(result);
    }

	public String toString() {
		return super.toString();
	}
}
