package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DomainValidatorUtil {
    /**
     * Order matters: "" comes first so an exact getter such as getName wins over getNames or
     * getNameList.
     */
    private static String[] GETTER_POSTFIXES = { "", "s", "es", "Array", "List", "Map", "Set", "Collection" };

    /**
     * Tests if there are errors associated with specified object and its descendents. Returns false if argument rootResult or object are
     * null.
     * 
     * @param rootResult result found on by traversing object graph
     * @param object     object validation results asked for
     * @returns true of object or descendants have errors
     */
    public static boolean errorsExist(DomainValidationResult rootResult, Object object) {
        return errorsExist(rootResult, object, null, true);
    }

    /**
     * Tests if there are errors associated with specified object and optionally its descendents. Returns false if argument rootResult or object are
     * null.
     * 
     * @param rootResult result found on by traversing object graph
     * @param object     object validation results asked for
     * @param recursive  whether descendant results should be included
     * @returns true of object or descendants have errors
     */
    public static boolean errorsExist(DomainValidationResult rootResult, Object object, boolean recursive) {
        return errorsExist(rootResult, object, null, recursive);
    }

    /**
     * Tests if there are errors associated with specified object and optionally its descendents. Returns false if argument rootResult or object are
     * null.
     * 
     * @param rootResult    result found on by traversing object graph
     * @param object        object validation results asked for
     * @param objectLocator object locator (unused)
     * @param recursive     whether descendant results should be included
     * @returns true of object or descendants have errors
     */
    public static boolean errorsExist(DomainValidationResult rootResult, Object object, String objectLocator, boolean recursive) {
        if (object != null && rootResult != null) {
            DomainValidationResult result = rootResult.getValidationResultForObject(object);
            if (result != null) {
                // Elements are checked only when the object's own result shows no errors. A Map is
                // not a Collection, so its values are not checked here.
                if (result.hasErrors() || (recursive && result.childrenHaveErrors())) {
                    return true;
                }
            }

            Iterator<?> itr = null;
            if (object instanceof Collection) {
                itr = ((Collection<?>) object).iterator();
            }
            else if (object instanceof Object[]) {
                itr = Arrays.asList((Object[]) object).iterator();
            }

            if (itr != null) {
                while (itr.hasNext()) {
                    Object elem = itr.next();
                    result = rootResult.getValidationResultForObject(elem);
                    if (result != null && (result.hasErrors() || (recursive && result.childrenHaveErrors()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests if there are warnings associated with specified object or, for a collection or array, its elements. Returns false if argument
     * rootResult or object are null.
     * 
     * @param rootResult result found on by traversing object graph
     * @param object     object validation results asked for
     * @returns true of object or its elements have warnings
     */
    public static boolean warningsExist(DomainValidationResult rootResult, Object object) {
        return warningsExist(rootResult, object, null);
    }

    /**
     * Tests if there are warnings associated with specified object or, for a collection or array, its elements. Returns false if argument
     * rootResult or object are null.
     * 
     * @param rootResult result found on by traversing object graph
     * @param object     object validation results asked for
     * @returns true of object or its elements have warnings
     */
    public static boolean warningsExist(DomainValidationResult rootResult, Object object, String objectLocator) {
        if (object != null && rootResult != null) {
            DomainValidationResult result = rootResult.getValidationResultForObject(object);
            // No descendant check is made here beyond the direct elements of a collection or
            // array.
            if (result != null && result.hasWarnings()) {
                return true;
            }

            Iterator<?> itr = null;
            if (object instanceof Collection) {
                itr = ((Collection<?>) object).iterator();
            }
            else if (object instanceof Object[]) {
                itr = Arrays.asList((Object[]) object).iterator();
            }

            if (itr != null) {
                while (itr.hasNext()) {
                    result = rootResult.getValidationResultForObject(itr.next());
                    if (result != null && result.hasWarnings()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Get a field from a class. Declared fields are tried first, then public fields, including inherited ones.
     * 
     * @param  clazz     the class which is considered to be the root of the inheritance search
     * @param  fieldName the name of the field for which to search
     * @return the Field
     * @throws NoSuchFieldException
     */
    public static Field getField(Class<? extends Object> clazz, String fieldName) throws NoSuchFieldException {
        Field field = null;
        try {
            // getDeclaredField sees fields of any visibility, but only on this class. getField
            // then covers public fields, including inherited ones, and its NoSuchFieldException is
            // thrown to the caller.
            field = clazz.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException e) {
            /* eat exception */
        }
        if (field == null) {
            field = clazz.getField(fieldName);
        }
        return field;
    }

    /**
     * Get the value of a field in an object. If the field can be found through reflection, that's the field that will be looked at. If the
     * field cannot be found then a getter is used, otherwise a NoSuchFieldException is thrown.
     * 
     * @param  object    object in which the field will be sought
     * @param  fieldName the name of the field
     * @return the value of the field as an Object
     * @throws NoSuchFieldException if neither the field nor a working getter is found
     */
    public static Object getFieldValue(Object object, String fieldName) throws NoSuchFieldException {
        try {
            // A field that exists but cannot be read returns whatever the Field overload gives,
            // possibly null. It never reaches the getter search or the exception below.
            Field field = getField(object.getClass(), fieldName);
            if (field != null) {
                return getFieldValue(object, field);
            }
        }
        catch (NoSuchFieldException nsfe) {
            // Eat it until we try to find the getter
        }

        Object fieldValue = null;
        Method method = null;
        method = findFieldGetter(object, fieldName);
        if (method != null) {
            try {
                fieldValue = method.invoke(object);
            }
            catch (Exception e) {
                // The cause is dropped, so any getter failure is reported as a missing field.
                throw new NoSuchFieldException("field: " + fieldName + " not found on object: " + object);
            }
        }
        else {
            throw new NoSuchFieldException("field: " + fieldName + " not found on object: " + object);
        }
        return fieldValue;
    }

    /**
     * Get the value of a field in an object. If the field cannot be accessed directly then there are some getter
     * methods that will be looked for.
     * 
     * @param  object object in which the field will be sought
     * @param  field  the field
     * @return the value of the field as an Object
     */
    public static Object getFieldValue(Object object, Field field) {
        Object fieldValue = null;
        try {
            // A non-public field normally fails here, since accessibility is never changed, so
            // private fields are read through a getter. With no getter, or one that throws, the
            // value is null.
            fieldValue = field.get(object);
        }
        catch (IllegalAccessException iae) {
            Method method = null;
            method = findFieldGetter(object, field.getName());
            if (method != null) {
                try {
                    fieldValue = method.invoke(object);
                }
                catch (Exception e) {
                    // getter failed; the value stays null
                }
            }
        }
        return fieldValue;
    }

    /**
     * Return a Method (field getter) specified in provided ValidationRules, which corresponds to field name.
     * 
     * @param  rules     ValidationRules to check in
     * @param  object    object which the field and getter exist on
     * @param  fieldName name of field
     * @return Method identified by ValidationRules, used to get corresponding object field value, or null if unspecified
     */
    public static Method getSpecifiedFieldGetter(ValidationRules rules, Object object, String fieldName) {
        ValidationRule[] ruleArray = rules.getRuleArray();
        for (ValidationRule element : ruleArray) {
            if (element instanceof DomainValidationRule) {
                DomainValidationRule domainRule = (DomainValidationRule) element;
                // skip if different field
                if (domainRule.getFieldName() == null || !domainRule.getFieldName().equals(fieldName)) {
                    continue;
                }
                // skip if field getter unspecified
                if (domainRule.getFieldGetter() == null) {
                    continue;
                }
                // field getter is specified for field name, check if valid method
                try {
                    // The first rule naming this field whose getter resolves to a public
                    // no-argument method wins. A getter name that does not resolve falls through
                    // to later rules.
                    Method method = object.getClass().getMethod(domainRule.getFieldGetter(), (Class[]) null);
                    return method;
                }
                catch (NoSuchMethodException e) {
                    // The getter is not there, maybe another rule will work
                }
            }
        }
        return null;
    }

    /**
     * Find the getter method for a specified field of an object.
     * 
     * @param  object    the object in which to search
     * @param  fieldName the name of the field to search for
     * @return the getter method
     */
    public static Method findFieldGetter(Object object, String fieldName) {
        Class<? extends Object> clazz = object.getClass();
        Method method = null;
        for (String element : GETTER_POSTFIXES) {
            try {
                // Only public no-argument methods, including inherited ones, are found. For
                // example, field "item" tries getItem, getItems, getItemes, getItemArray,
                // getItemList, getItemMap, getItemSet and getItemCollection in that order.
                method = clazz.getMethod("get" + upperFirst(fieldName) + element, (Class[]) null);
            }
            catch (NoSuchMethodException e) {
                // getter does not exist
            }
            if (method != null) {
                return method;
            }
        }

        for (String element : GETTER_POSTFIXES) {
            if (fieldName.endsWith(element)) {
                // upperFirst keeps the length, so this cuts exactly the postfix. For example,
                // "orderList" with "List" gives "getOrder", and then getOrder, getOrders,
                // getOrderes, getOrderArray and so on are tried.
                String getterName = "get" + upperFirst(fieldName).substring(0, fieldName.length() - element.length());
                for (String element2 : GETTER_POSTFIXES) {
                    try {
                        method = clazz.getMethod(getterName + element2, (Class[]) null);
                    }
                    catch (NoSuchMethodException e) {
                        // getter does not exist
                    }
                    if (method != null) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the hierarchy of a class.
     * 
     * @param  clazz the base class
     * @return an ordered list of classes (youngest ancestors first) of the specified class
     */
    public static Class<?>[] getClassAncestry(Class<?> clazz) {
        List<Class<?>> superClassList = new ArrayList<Class<?>>();
        // The class itself is left out. For ArrayList this gives AbstractList, AbstractCollection
        // and Object. For Object, an interface or a primitive the array is empty.
        clazz = clazz.getSuperclass();
        while (clazz != null) {
            superClassList.add(clazz);
            clazz = (Class<?>) clazz.getSuperclass();
        }

        Class<?>[] superClasses = new Class<?>[superClassList.size()];
        return superClassList.toArray(superClasses);
    }

    /**
     * Create a field map from a field array.
     * 
     * @param  fields the field array
     * @return the field map
     */
    public static Map<String, Field> getFieldMap(Field[] fields) {
        Map<String, Field> fieldMap = new HashMap<String, Field>();
        for (Field field : fields) {
            // For duplicate names the later field wins, which lets callers overlay one map on
            // another.
            fieldMap.put(field.getName(), field);
        }
        return fieldMap;
    }

    /**
     * Returns a new string with the first cahracter upper cased.
     * 
     * @param  str source string
     * @return the source string with its first character upper cased
     */
    private static String upperFirst(String str) {
        // str must not be empty, because substring(0, 1) throws on an empty string.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
