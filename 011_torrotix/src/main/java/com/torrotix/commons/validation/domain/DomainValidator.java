package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationConfigurationException;
import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRuleFactory;
import com.torrotix.commons.validation.ValidationRules;
import com.torrotix.commons.validation.ValidationRuntimeException;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Validates an object against rules loaded per class. When recursive, it also walks the objects
 * reachable through its fields, building a DomainValidationResult tree.
 */
public class DomainValidator {
    private static Category log = Category.getInstance(DomainValidator.class.getName());

    protected Class domainClass = null;
    protected ValidationRules validationRules = null;
    protected String category = null;

    public static DomainValidator getValidator(Class clazz)
            throws ValidationConfigurationException {
        // A null category means the base rules only.
        return getValidator(clazz, null);
    }

    public static DomainValidator getValidator(Class clazz, String category)
            throws ValidationConfigurationException {
        ValidationRules validationRules = getValidationRulesForClass(clazz, category);
        DomainValidator validator = new DomainValidator(clazz, validationRules);
        validator.setCategory(category);
        return validator;
    }

    /**
     * Rules come from a class loader resource named by the fully qualified class name plus
     * "Validator.xml", used as one flat name. For example, pkg.Order looks up
     * "pkg.OrderValidator.xml" at the resource root, not under pkg/. The resource is read again on
     * every call; nothing is cached.
     */
    protected static ValidationRules getValidationRulesForClass(Class clazz,
            String category) throws ValidationConfigurationException {
        // Null only for a null class, which ends the superclass recursion above Object, or for a
        // class with no class loader, such as java.lang.String. Any other class gets non-null
        // rules, empty when no XML exists.
        if (clazz == null || clazz.getClassLoader() == null) {
            return null;
        }

        // create the validation rules
        ValidationRules validationRules = null;

        // try to load the validation rules from the class loader
        InputStream xmlStream = clazz.getClassLoader()
                .getResourceAsStream(
                        new StringBuffer(clazz.getName()).append("Validator.xml")
                                .toString());

        // initialize the validation rules from the indicated xml stream
        if (xmlStream != null) {
            ValidationRuleFactory ruleFactory = ValidationRuleFactory
                    .getValidationRuleFactory(xmlStream);

            // get the child factory for the category if a category is specified
            if (category != null) {
                ValidationRuleFactory childFactory = ruleFactory
                        .getChildFactory(category);

                // only if a child factory was found for the category, use it,
                // otherwise use the base validation rule factory
                if (childFactory != null) {
                    ruleFactory = childFactory;
                }
            }

            // get the rules from the factory
            validationRules = ruleFactory.getValidationRules();
        }

        // need to create new validation rules if not already done
        if (validationRules == null) {
            validationRules = new ValidationRules();
        }

        // lastly, add any super class validation rules
        validationRules.addValidationRules(getValidationRulesForClass(clazz
                .getSuperclass(), category));

        // The rules of every superclass have been merged in, each looked up with the same
        // category, so a subclass inherits its ancestors' rules.
        return validationRules;
    }

    /**
     * Create a new validator for the specified domain class using the
     * specified validation rules.
     * 
     * @param clazz
     *            the class of objects this validator will be able to validate
     * 
     * @param validationRules
     *            the validation rules used to validate the domain objects
     */
    public DomainValidator(Class clazz, ValidationRules validationRules) {
        this.domainClass = clazz;
        this.validationRules = validationRules;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public DomainValidationResult validate(Object object)
            throws DomainValidationException {
        return validate(object, true);
    }

    /**
     * A fresh processed map per call, so repeated calls validate the same objects again.
     */
    public DomainValidationResult validate(Object object, boolean recursive) {
        return validate(new DomainValidationResult(object), new HashMap(),
                validationRules, object, null, recursive);
    }

    public DomainValidationResult validate(Object object,
            String configuratorName, boolean recursive) {
        log.debug("*****");
        log.debug(new StringBuffer("VALIDATING ").append(object).toString());
        log.debug("*****");
        return validate(new DomainValidationResult(object), new HashMap(),
                validationRules, object, configuratorName, recursive);
    }

    /**
     * processedMap matches objects by equals and hashCode. A revisited object, including one
     * reached through a cycle, is not validated again, and its node gets no exceptions.
     */
    protected DomainValidationResult validate(DomainValidationResult result,
            Map processedMap, ValidationRules validationRules, Object object,
            String configuratorName, boolean recursive) {
        // if the object has already been validated, skip it
        if (processedMap.get(object) != null) {
            return result;
        }

        // validate the object itself
        if (validationRules != null) {
            try {
                // Only ValidationException is caught and unpacked into this node; other exceptions
                // from the rules propagate to the caller.
                validationRules.validate(object, configuratorName);
            }
            catch (ValidationException ve) {
                // add all validation exceptions to the result
                ValidationException[] exceptions = ve
                        .getValidationExceptionArray();
                for (int i = 0; i < exceptions.length; i++) {
                    result.addValidationException(exceptions[i]);
                }
            }
        }

        // Marked before the fields are walked, so a field leading back to this object stops at the
        // check above. A null object is stored with a null value and so never counts as processed.
        processedMap.put(object, object);

        // if there is no object or recursive validation is not desired, just return the result
        if (object == null || !recursive) {
            return result;
        }

        // get the fields for the object
        Class clazz = object.getClass();
        // Public fields, inherited ones included, plus every field declared on this class. putAll
        // lets declared entries replace public ones under the same key. Non-public fields of
        // superclasses are not visited.
        Map fieldMap = DomainValidatorUtil.getFieldMap(clazz.getFields());
        fieldMap.putAll(DomainValidatorUtil.getFieldMap(clazz
                .getDeclaredFields()));
        Field[] fields = (Field[])(Field[])fieldMap.values().toArray(
                new Field[0]);

        ValidationRules fieldValidationRules = null;

        // get the values for each field
        for (int i = 0; i < fields.length; i++) {
            // check each field if it should be validated by this validator
            Class fieldClass = fields[i].getType();
            // Skips types whose name starts with "java", such as java.util.Date or javax types,
            // unless they are collections or maps. Primitive types are named like "int", so they
            // pass here; their boxed values have no class loader and are dropped at the null-rules
            // check.
            if (fieldClass.getName().startsWith("java")
                    && !Collection.class.isAssignableFrom(fieldClass)
                    && !Map.class.isAssignableFrom(fieldClass)) {
                continue;
            }

            try {
                // get the value for the field
                Object fieldValue = null;

                Method getter = null;
                // A getter named in the rules for this field takes precedence over reading the
                // field directly.
                if (validationRules != null) {
                    getter = DomainValidatorUtil.getSpecifiedFieldGetter(
                            validationRules, object, fields[i].getName());
                }

                // use the specified field getter if available
                if (getter != null) {
                    try {
                        fieldValue = getter.invoke(object, null);
                    }
                    catch (Exception e) {
                        // Getter failures are unchecked and end the whole validation rather than
                        // being recorded in the result.
                        throw new ValidationRuntimeException(
                                "Unable to invoke getter: " + getter
                                        + " on object: " + object, e);
                    }
                }
                // just use the field if no field getter is available
                else {
                    fieldValue = DomainValidatorUtil.getFieldValue(object,
                            fields[i]);
                }

                // if the value is a collection, iterate through the collection
                // values and determine if they need to be validated by this
                // validator
                if (Collection.class.isAssignableFrom(fieldClass)
                        || Map.class.isAssignableFrom(fieldClass)) {
                    // Null collections and null entries are skipped.
                    if (fieldValue == null) {
                        continue;
                    }

                    Iterator itr = null;
                    if (Map.class.isAssignableFrom(fieldValue.getClass())) {
                        itr = ((Map)fieldValue).values().iterator();
                    }
                    else if (fieldValue.getClass().isArray()) {
                        itr = Arrays.asList((Object[])(Object[])fieldValue).iterator();
                    }
                    else {
                        itr = ((Collection)fieldValue).iterator();
                    }
                    while (itr.hasNext()) {
                        Object entry = itr.next();

                        if (entry == null) {
                            continue;
                        }

                        // get field specific validation rules
                        fieldValidationRules = getValidationRulesForClass(
                                entry.getClass(), getCategory());

                        // skip this entry if no field validator was found for
                        // the specified field
                        if (fieldValidationRules == null) {
                            continue;
                        }

                        DomainValidationResult childResult = new DomainValidationResult(
                                entry);
                        // The child node is attached before it is validated, so nodes exist even
                        // for children with no failures.
                        result.addChildValidationResult(childResult);

                        // log validation result mapping
                        log.debug(new StringBuffer("parent: ").append(
                                result.getObject()).append(" -> child: ").append(
                                childResult.getObject()).toString());

                        // recursively validate the field entity
                        validate(childResult, processedMap, fieldValidationRules,
                                entry, configuratorName, true);
                    }
                }
                // otherwise just determine if this object needs to be
                // validated by this validator
                else {
                    if (fieldValue == null) {
                        continue;
                    }

                    // get field specific validation rules
                    fieldValidationRules = getValidationRulesForClass(
                            fieldValue.getClass(), getCategory());

                    // skip this entry if no field validator was found for the
                    // specified field
                    if (fieldValidationRules == null) {
                        continue;
                    }

                    DomainValidationResult childResult = new DomainValidationResult(
                            fieldValue);
                    result.addChildValidationResult(childResult);

                    // log validation result mapping
                    log.debug(new StringBuffer("parent: ").append(
                            result.getObject()).append(" -> child: ").append(
                            childResult.getObject()).toString());

                    // recursively validate the field entity
                    validate(childResult, processedMap, fieldValidationRules,
                            fieldValue, configuratorName, true);
                }
            }
            catch (ValidationConfigurationException vce) {
                // A configuration error is unchecked and ends the whole validation rather than
                // leaving the field unvalidated.
                throw new ValidationRuntimeException(
                        "Unable to load validation rules for field: "
                                + fields[i].getName() + " on object: " + object, vce);
            }
        }

        return result;
    }
}
