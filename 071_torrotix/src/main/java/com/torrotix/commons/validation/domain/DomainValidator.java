package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationConfigurationException;
import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRuleFactory;
import com.torrotix.commons.validation.ValidationRules;
import com.torrotix.commons.validation.ValidationRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class DomainValidator {
    /**
     * Logger
     */
    private static Logger log = Logger.getLogger(DomainValidator.class.getName());
    
    /**
     * Get a Domain Validator.  The Domain Validator can be used to validate
     * an arbitrary object.  If the arbitrary object conatins fields with 
     * objects inside of them which have validators associated with them, they 
     * will all be validated.  However, if an object has a validator associated
     * with it which does not have the default category will also be associated
     * with it the DomainValidator will only use the validators of the default
     * category.  To validate an object with a signficantly different category you
     * must instantiate a seperate validator for that category and do it manually.
     * 
     * @param clazz the class of the object to be validated
     * @return the DomainValidator for that class
     */
    public static DomainValidator getValidator(Class<?> clazz)
            throws ValidationConfigurationException {
        // A null category selects the default rules from each class's XML.
        return DomainValidator.getValidator(clazz, null);
    }

    /**
     * Get a Domain Validator.  The Domain Validator can be used to validate
     * an arbitrary object.  If the arbitrary object conatins fields with 
     * objects inside of them which have validators associated with them, they 
     * will all be validated.  However, if an object has a validator associated
     * with it which does not have the default category will also be associated
     * with it the DomainValidator will only use the validators of the default
     * category.  To validate an object with a signficantly different category you
     * must instantiate a seperate validator for that category and do it manually.
     * 
     * @param clazz the class of the object to be validated
     * @return the DomainValidator for that class and category
     */
    public static DomainValidator getValidator(Class<?> clazz, String category)
            throws ValidationConfigurationException {
        ValidationRules validationRules = DomainValidator.
                getValidationRulesForClass(clazz, category);
        DomainValidator validator = new DomainValidator(clazz, validationRules);
        // The category is also used to pick the rules of every nested object during recursion.
        validator.setCategory(category);
        return validator;
    }

    /**
     * Get the ValidationRules associated with a certain class of object and category.
     * 
     * @param clazz the class of the object to be validated.
     * @param category the category used to pick the rules, or null for the default
     * @return the rules of the class and its superclasses, or null if the class
     *         is null or has no class loader
     */
    protected static ValidationRules getValidationRulesForClass(
            Class<?> clazz,
            String category)
            throws ValidationConfigurationException {
        // The superclass recursion ends at a null class or one from the bootstrap loader, so the
        // topmost call passes null to addValidationRules.
        if (clazz != null && clazz.getClassLoader() != null) {
            
            // Start with the Validation Rules defined for this class
            ValidationRules validationRules = null;

            // The resource name keeps the dots of the class name. For example, class pkg.Order
            // looks for "pkg.OrderValidator.xml" at the root of the class loader's resources.
            InputStream xmlStream = clazz.getClassLoader().getResourceAsStream(
                    clazz.getName() + "Validator.xml");
            if (xmlStream != null) {
              try {
                // Get the ValidationRules for this category (if it is non null)
                ValidationRuleFactory ruleFactory = ValidationRuleFactory.
                    getValidationRuleFactory(xmlStream);
                
                // Get the ruleFactory associate with this category if it exists
                if (category != null) {
                    // An unknown category falls back to the rules at the top of the XML rather
                    // than failing.
                    ValidationRuleFactory childFactory = ruleFactory.getChildFactory(category);
                    if (childFactory != null) {
                        ruleFactory = childFactory;
                    }
                }
                
                // Get ValidationRules from factory
                validationRules = ruleFactory.getValidationRules();
              } finally {
                try {
                    xmlStream.close();
                } catch (IOException ioe) {
                    log.debug("Unable to close validator resource for " + clazz.getName(), ioe);
                }
              }
            }
            
            if (validationRules == null) {
                // An empty rule set stands in when there is no XML, so superclass rules are still
                // merged in.
                validationRules = new ValidationRules();
            }
            
            // Add the ValidationRules for the parent
            validationRules.addValidationRules(
                    getValidationRulesForClass(clazz.getSuperclass(), category));

            return validationRules;
        }
        return null;
    }

    /** The domain class */
    protected Class<?> domainClass = null;
    
    /** Validation Rules for this class */
    protected ValidationRules validationRules = null;
    
    /** Category used to pick out ValidationRules  */
    protected String category = null;

    /** 
     * Constructor.
     * 
     * @param clazz the domain class
     * @param validationRules the validation rules
     */
    public DomainValidator(Class<?> clazz, ValidationRules validationRules) {
        this.domainClass = clazz;
        this.validationRules = validationRules;
    }

    /**
     * Get the category used to pick out the validation rules.
     * 
     * @return the category for this validator.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Set the category which will be used to pick out the correct validation rules.  
     * 
     * @param category the category which will be used to pick out the correct validation rules.
     */
    public void setCategory(String category) {
        this.category = category;
    }
    
    /**
     * Perform an extensive validation on the whole object model.
     * 
     * @param object the object to validate
     * @return the result of this validation
     */
    public DomainValidationResult validate(Object object)
            throws DomainValidationException {
        return validate(object, true);
    }
    
    /**
     * Perform an extensive validation on the whole object model.
     * 
     * @param object the object to validate
     * @return the result of this validation
     */
    public DomainValidationResult validate(Object object, boolean recursive) {
        // Start with a new map of already validated objects to make sure we don't loop
        Map<Object, Object> processedMap = new HashMap<Object, Object>();

        // Create the root DomainValidationState
        DomainValidationResult result = new DomainValidationResult(object);

        // Use the created DomainValidationState to validate
        return validate(result, processedMap, validationRules, object, null, recursive);
    }

    /**
     * Perform an extensive validation on the whole object model, using specified rule
     * configuration for the root object.
     * 
     * @param object            object to validate
     * @param configuratorName  name of configuration to use from root objects validation configs
     * @param recursive         whether to recurse over object fields validating objects
     * @return the result of this validation
     */
    public DomainValidationResult validate(Object object, String configuratorName,
            boolean recursive) {

        log.debug("*****");
        log.debug("VALIDATING " + object);
        log.debug("*****");

        // Start with a new map of already validated objects to make sure we don't loop
        Map<Object, Object> processedMap = new HashMap<Object, Object>();

        // Create the root DomainValidationState
        DomainValidationResult result = new DomainValidationResult(object);

        // Use the created DomainValidationState to validate
        return validate(result, processedMap, validationRules, object, configuratorName,
                recursive);
    }

    /**
     * Perform an extensive validation on the whole object model.
     * 
     * @param result stores the results of this validation
     * @param processedMap used to prevent infinite loops
     * @param validationRules used to specify how to handle validation
     * @param object the domain class
     * @param recursive whether to recurse over object fields validating objects
     * @return the result of this validation
     */
    protected DomainValidationResult validate(
            DomainValidationResult result, 
            Map<Object, Object> processedMap,
            ValidationRules validationRules, 
            Object object, 
            String configuratorName, 
            boolean recursive) {
        // Check the processed map to make sure we haven't been here before
        if (processedMap.get(object) != null) {
            // Objects are matched by equals() and hashCode(), so a second object equal to one
            // already seen is skipped and adds no result. A null object is stored with a null
            // value, so it never counts as processed.
            return result;
        }
        
        // Validate current level
        if (validationRules != null) {
            try {
                validationRules.validate(object, configuratorName);
            } catch (ValidationException ve) {
                // One ValidationException can carry several failures. Each is recorded on the
                // result instead of being thrown, so validation goes on to the fields.
                ValidationException[] exceptions = ve.getValidationExceptionArray();
                for (ValidationException exception : exceptions) {
                    result.addValidationException(exception);
                }
            }
        }
        
        // Add the object to our list of already processed objects
        // to prevent loops
        processedMap.put(object, object);

        // Move one hierarchal level deeper to check the fields 
        if (object != null && recursive) {
            Class<? extends Object> clazz = object.getClass();
            
            // Get all the fields of the object's class
            Map<String, Field> fieldMap = DomainValidatorUtil.getFieldMap(clazz.getFields());
            // Both maps are keyed by field name, so a declared field replaces a public field of
            // the same name. Inherited non-public fields are not visited.
            fieldMap.putAll(DomainValidatorUtil.getFieldMap(clazz.getDeclaredFields()));

            // Set up arrays
            Field[] fields = fieldMap.values().toArray(new Field[0]);

            ValidationRules fieldValidationRules = null;
            for (Field field : fields) {
                Class<?> fieldClass = field.getType();
                
                // Fields whose type is outside the java packages, and collections and maps,
                // are treated as domain objects.
                if (!fieldClass.getName().startsWith("java")
                        || Collection.class.isAssignableFrom(fieldClass)
                        || Map.class.isAssignableFrom(fieldClass)) {
                    try {
                        // Get the value of the field out of the object
                        Object fieldValue = null;
                        
                        Method getter = null;
                        if (validationRules != null) {
                            getter = DomainValidatorUtil.getSpecifiedFieldGetter(
                                    validationRules, object, field.getName());
                        }
                        
                        if (getter != null) {
                            try {
                                // A failing specified getter aborts the whole validation with a
                                // runtime exception. The direct field read below yields null
                                // instead.
                                fieldValue = getter.invoke(object, (Object[]) null);
                            }
                            catch (Exception e) {
                                throw new ValidationRuntimeException("Unable to invoke " +
                                		"getter: " + getter + " on object: " + object, e);
                            }
                        }
                        else {
                            // Used when no rule names a getter for this field. An inaccessible
                            // field without a working getter reads as null and is skipped.
                            fieldValue = DomainValidatorUtil.getFieldValue(object, field);
                        }
                        // If the field is a collection, map or array then operate on each element.
                        if (Collection.class.isAssignableFrom(fieldClass)
                                || Map.class.isAssignableFrom(fieldClass)
                                || fieldValue instanceof Object[]) {
                            if (fieldValue != null) {
                                Iterator<?> itr = null;
                                if (Map.class.isAssignableFrom(fieldValue.getClass())) {
                                    itr = ((Map<?,?>) fieldValue).values().iterator();
                                }
                                else if (fieldValue.getClass().isArray()) {
                                    itr = Arrays.asList((Object[]) fieldValue).iterator();
                                }
                                else {
                                    itr = ((Collection<?>) fieldValue).iterator();
                                }
                                // Null elements are skipped. Each non-null element with rules gets
                                // its own child result under this object.
                                while (itr.hasNext()) {
                                    Object entry = itr.next();
                                    if (entry != null) {
                                        // Get the ValidationRules for this class (if any)
                                        fieldValidationRules = getValidationRulesForClass(
                                                entry.getClass(), getCategory());
                                        
                                        // Rules are null only for classes without a class loader,
                                        // such as String or Integer, so those values are not
                                        // descended. Any other class gets at least an empty rule
                                        // set and is walked even without an XML file.
                                        if (fieldValidationRules != null) {
                                            DomainValidationResult childResult =
                                                    new DomainValidationResult(entry);
                                            result.addChildValidationResult(childResult);
                                            log.debug("parent: " + result.getObject() 
                                                    + " -> child: " + childResult.getObject());
                                            // Children are always validated recursively. The
                                            // caller's recursive flag only decides whether the
                                            // root's fields are descended at all.
                                            validate(childResult, processedMap, fieldValidationRules, 
                                                    entry, configuratorName, true);
                                        }
                                    }
                                }
                            }
                        }
                        // If the field is not a collection operate only on the field object.
                        else {
                            if (fieldValue != null) {
                                // Get the ValidationRules for this class (if any)
                                fieldValidationRules = getValidationRulesForClass(
                                        fieldValue.getClass(), getCategory());
                                
                                if (fieldValidationRules != null) {
                                    DomainValidationResult childResult =
                                            new DomainValidationResult(fieldValue);
                                    result.addChildValidationResult(childResult);
                                    log.debug("parent: " + result.getObject() 
                                            + " -> child: " + childResult.getObject());
                                    validate(childResult, processedMap, fieldValidationRules, 
                                            fieldValue, configuratorName, true);
                                }
                            }
                        }
                    }
                    catch (ValidationConfigurationException vce) {
                        // A configuration error is unchecked and ends the whole validation rather
                        // than leaving the field unvalidated.
                        throw new ValidationRuntimeException("Unable to load validation rules " +
                                "for field: " + field.getName() + " on object: " + object, vce);
                    }
                }
            }
            
            return result;
        }
        
        // Null object or non-recursive validation: nothing more to descend into.
        return result;
    }
}
