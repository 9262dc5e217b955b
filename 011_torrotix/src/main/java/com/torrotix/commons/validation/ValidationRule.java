package com.torrotix.commons.validation;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a generic validation.  When instances of this class are validated
 * they are passed in an object which is to be tested for validation.  Instances of this class
 * should then lookup the values to be validated on the object to be validated.
 *
 * If a validation failure occurs, then an instance of ValidationException should be thrown.
 */
public abstract class ValidationRule {
	protected boolean isWarning = false;
	protected Map targetResolverMap = new HashMap();
	
    /**
     * Sets the specified parameter to the specified value.
     * The base implementation accepts no parameters and always throws.
     * @param paramName
     *
     */
    public void setParameter(String paramName, String paramValue) throws ValidationConfigurationException {
        // Rules that take param elements must override this. Otherwise the factory fails at the
        // first param of a rule that has no companion configurator.
        throw new ValidationConfigurationException("This validation rule does not accept any parameters");
    }

    /**
     * Validates the object without a configurator name.
     * @param obj
     *
     */
    public void validate(Object obj, ValidationRules rules) throws ValidationException {
        // Passes null as the configurator name, so a subclass that overrides the three-argument
        // form covers both entry points.
        validate(obj, rules, null);
    }

    /**
     * The base rule accepts every object and never throws.
     */
    public void validate(Object obj, ValidationRules rules, String configuratorName) 
            throws ValidationException {
    }

    public String toString() {
        return this.getClass().getName();
    }
    
    public ValidationRuleTargetResolver getTargetResolver(String name) {
    	return (ValidationRuleTargetResolver)targetResolverMap.get(name);
    }
    
    public void addTargetResolver(String name, ValidationRuleTargetResolver targetResolver) {
    	targetResolverMap.put(name, targetResolver);
    }
    
    public boolean isWarning() {
    	return isWarning;
    }
    
    public void setWarning(boolean isWarning) {
    	this.isWarning = isWarning;
    }
    
    protected Object resolveTarget(Object obj, String resolverName) {
		ValidationRuleTargetResolver target = getTargetResolver(resolverName);
		// When no resolver is registered under the name, the object passed in is validated as it
		// is.
		if(target != null) {
			return target.resolveTarget(obj);
		}
		else {
			return obj;
		}
    }

}
