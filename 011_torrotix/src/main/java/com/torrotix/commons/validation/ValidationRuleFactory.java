/*
 * Builds a tree of rule factories from XML: each collection element becomes a factory holding its
 * own rule instances plus child factories built recursively from nested collection elements. The
 * URL entry point opens a stream, the stream entry point parses it into a document, and the
 * document entry point passes the root element to the constructor. The constructor works in a
 * fixed order: it registers configurator elements into a static map shared by every factory, then
 * builds child collections, then creates and configures each validator element's rule.
 * getValidationRules flattens the tree into one ValidationRules, with child rules ahead of this
 * level's rules.
 */
package com.torrotix.commons.validation;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class configures ValidationRule instances as defined in an XML document.
 * It also allows the grouping of these ValidationRule definitions via child configuration
 * elements.
 */
public class ValidationRuleFactory {
    /**
     * Element and attribute names the constructor reads from the configuration XML.
     */
    private static String RULE_COLLECTION_KEY = "rule_collection";
    private static String VALIDATOR_CONFIGURATOR_KEY = "validatorConfigurator";
    private static String VALIDATOR_KEY = "validator";
    private static String NAME_KEY = "name";
    private static String CATEGORY_KEY = "category";
    private static String PARAMETER_KEY = "param";
    private static String VALUE_KEY = "value";
    public static ValidationRuleFactory getValidationRuleFactory(Document document)
            throws ValidationConfigurationException {
        // The root element is treated as the top-level collection, so its name attribute becomes
        // this factory's name.
        return new ValidationRuleFactory(document.getDocumentElement());
    }
    public static ValidationRuleFactory getValidationRuleFactory(InputStream inStream)
            throws ValidationConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
        Document responseDoc = null;
        // Any failure in creating the parser or parsing the stream is wrapped, so callers deal
        // with a single checked exception type.
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            responseDoc = db.parse(inStream);

        } catch (Exception e) {
            throw new ValidationConfigurationException(e);
        }

        return getValidationRuleFactory(responseDoc);
    }
    /**
     * This method creates a ValidationRuleFactory from a document that is available at that URL.
     *
     * @param docURL
     * @return
     * @throws ValidationConfigurationException
     *
     */
    public static ValidationRuleFactory getValidationRuleFactory(URL docURL)
	        throws ValidationConfigurationException {
        InputStream stream = null;
        try {
            stream = docURL.openStream();
        }
        catch (IOException ioe) {
            throw new ValidationConfigurationException(
                    "Could not open stream from URL: ", ioe);
        }
        // The stream is closed whether or not the factory is built; a failure to close is ignored.
        try {
            return getValidationRuleFactory(stream);
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException ioe) {
                // ignore
            }
        }
    }

    // instance fields and methods
    protected String name = null;

    // this mapping can be added to to create new ways of configuring validation
    // rules in a factory file
    protected static Map validatorConfiguratorMap = new HashMap();

    /**
     * Both maps hold only direct children. A child collection whose name repeats a sibling's
     * replaces the earlier entry. The category map gets an entry only when the category attribute
     * is non-empty.
     */
    protected Map name2ChildFactory;
    protected Map category2ChildFactory;
    protected List validationRuleList;
    protected ValidationRuleFactory(Element collectionElement)
            throws ValidationConfigurationException {
        this.name = collectionElement.getAttribute(NAME_KEY);
        name2ChildFactory = new HashMap();
        category2ChildFactory = new HashMap();
        validationRuleList = new ArrayList();

        List childElementList = null;
        Element childElement = null;
        String childElementName = null;
        String childElementCategory = null;
        ValidationRuleFactory factory = null;

        // walk through configurator elements and save ValidationRuleConfigurator instances
        childElementList = DOMUtils.getChildElementList(collectionElement, VALIDATOR_CONFIGURATOR_KEY);
        for (int i=0; i<childElementList.size(); i++) {
            childElement = (Element)childElementList.get(i);
            childElementName = childElement.getAttribute(NAME_KEY);
            // A configurator element with a missing or empty name stops construction. Its text
            // must be the fully qualified name of a ValidationRuleConfigurator class with a public
            // no-argument constructor.
            if (childElementName != null && childElementName.length() > 0) {
                String configuratorClassName = null;
                try {
                    configuratorClassName = DOMUtils.getChildText(childElement);
                    ValidationRuleConfigurator configurator =
                            (ValidationRuleConfigurator)Class.forName(configuratorClassName).newInstance();
                    // The map is static, so this registration stays in place for every factory
                    // built later, including the child factories built below and factories read
                    // from other documents. A later element with the same name replaces it.
                    // Configurators are registered before children are built, so child collections
                    // can use their parent's configurators.
                    validatorConfiguratorMap.put(childElementName, configurator);
                }
                catch (Exception e) {
                    throw new ValidationConfigurationException("Exception creating configurator: " + configuratorClassName, e);
                }
            }
            else {
                throw new ValidationConfigurationException(VALIDATOR_CONFIGURATOR_KEY + " must have a name");
            }
        }

        // walk through the collection elements
        childElementList = DOMUtils.getChildElementList(collectionElement, RULE_COLLECTION_KEY);
        for (int i=0; i<childElementList.size(); i++) {
            childElement = (Element)childElementList.get(i);
            childElementName = childElement.getAttribute(NAME_KEY);
            childElementCategory = childElement.getAttribute(CATEGORY_KEY);
            // Children are built depth-first, so a configuration error anywhere in a nested
            // collection stops the whole tree. An absent name attribute yields an empty-string
            // key.
            factory = new ValidationRuleFactory(childElement);
            name2ChildFactory.put(childElementName, factory);
            // can lookup by category if configured
            if (childElementCategory != null && childElementCategory.length() > 0) {
                category2ChildFactory.put(childElementCategory, factory);
            }
        }

        // walk through the validator elements
        ValidationRule validationRule = null;
        String validationRuleName = null;
        List validatorElementList = DOMUtils.getChildElementList(collectionElement, VALIDATOR_KEY);
        for (int i=0; i<validatorElementList.size(); i++) {
            Element validationElement = (Element)validatorElementList.get(i);
            // The validator's name attribute must be the fully qualified class name of a
            // ValidationRule subclass with a no-argument constructor.
            validationRuleName = validationElement.getAttribute(NAME_KEY);
            
            // create the validation rule instance
            ValidationRuleConfigurator validationRuleConfigurator = null;
            try {
                // create the rule
                validationRule = (ValidationRule)Class.forName(validationRuleName).newInstance();

                // test for optional rule configurator class
                try {
                    // The companion configurator class name is the rule class name with
                    // "Configurator" appended, e.g. a.b.MaxLength gives a.b.MaxLengthConfigurator.
                    // If that class cannot be loaded or created, the error is printed and param
                    // elements are used instead.
                    validationRuleConfigurator = 
                            (ValidationRuleConfigurator)
                            Class.forName(validationRuleName + "Configurator").newInstance();
                }
                catch (Exception e) {
                	// this is ok
                	e.printStackTrace();
                }
            }
            catch (Exception e) {
                throw new ValidationConfigurationException("Exception creating validation factory: " 
                		+ e.getClass().getName() + "  " + e.getMessage(), e);
            }

            // test if rule provides its own configurator
            if (validationRuleConfigurator != null) {
                // With a companion configurator, param elements are never passed to setParameter.
                // The configurator receives the whole validator element and handles it as it
                // chooses.
                validationRuleConfigurator.configureRule(validationRule, validationElement);
            }
            // otherwise configure from the param elements
            else {
	            // configure the rule
	            List paramList = DOMUtils.getChildElementList(validationElement, PARAMETER_KEY);
	            for (int j=0; j<paramList.size(); j++) {
	                Element paramElement = (Element)paramList.get(j);
	                String name = paramElement.getAttribute(NAME_KEY);
	                String value = paramElement.getAttribute(VALUE_KEY);
	                // The base ValidationRule.setParameter always throws. A param element on a
	                // rule class that does not override it therefore aborts the whole factory
	                // build.
	                validationRule.setParameter(name, value);
	            }
            }
            
            // allow other configurators to configure the rule
            Iterator itr = validatorConfiguratorMap.keySet().iterator();
            // This runs after the rule's own configuration. Each registered configurator whose
            // name matches a child element of the validator element is applied, but only to the
            // first such child. Order follows HashMap iteration and is unspecified.
            while (itr.hasNext()) {
            	String name = (String)itr.next();
            	ValidationRuleConfigurator configurator = (ValidationRuleConfigurator)validatorConfiguratorMap.get(name);
            	Element configuratorElement = DOMUtils.getFirstChild(validationElement, name);
            	if (configuratorElement != null) {
            		configurator.configureRule(validationRule, configuratorElement);
            	}
            }
            
            // Rules at one level are kept in document order.
            validationRuleList.add(validationRule);
        }
    }
    /**
     * Returns null when no direct child has that name; nested descendants are not searched.
     */
    public ValidationRuleFactory getChildFactory(String childRegEntryName) {
        return (ValidationRuleFactory)name2ChildFactory.get(childRegEntryName);
    }
    /**
     * Returns the child factory for the category, or this factory if there is none.
     *
     */
    public ValidationRuleFactory getChildFactoryByCategory(String category) {
        ValidationRuleFactory factory = null;
        // If several direct children share a category, the last one built wins.
        factory = (ValidationRuleFactory)category2ChildFactory.get(category);
        if (factory == null) {
            return this;
        }
        else {
            return factory;
        }
    }
    public ValidationRules getValidationRules() {
        ValidationRules ruleList = new ValidationRules();

        // recurse over children parameter collections
        Iterator childFactoryItr = null;
        ValidationRuleFactory childFactory = null;

        ValidationRule[] ruleArray = null;

        // A fresh ValidationRules is built on each call, but it holds the same rule instances
        // every time. Sibling collections contribute rules in HashMap order, so their relative
        // order is unspecified, though every child rule comes before this level's rules.
        childFactoryItr = name2ChildFactory.values().iterator();
        while (childFactoryItr.hasNext()) {
            childFactory = (ValidationRuleFactory)childFactoryItr.next();
            ruleArray = childFactory.getValidationRules().getRuleArray();
            if (ruleArray != null) {
                for (int i=0; i<ruleArray.length; i++) {
                    ruleList.addRule(ruleArray[i]);
                }
            }
        }

        // get rules for this level
        ruleArray = new ValidationRule[validationRuleList.size()];
        ruleArray = (ValidationRule[])validationRuleList.toArray(ruleArray);
        if (ruleArray != null) {
            for (int i=0; i<ruleArray.length; i++) {
                ruleList.addRule(ruleArray[i]);
            }
        }
        return ruleList;
    }
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("ValidationRuleFactory name: ").append(name);
        return s.toString();
    }
}
