/*
 * Reflection and result-lookup helpers for domain validation. errorsExist and warningsExist ask a
 * root DomainValidationResult for the result recorded against an object and, when that object is a
 * Collection or an Object[], against each element one level down, returning true on the first hit.
 * getFieldValue reads a named value from a declared or public field first, then falls back to a
 * getter located by findFieldGetter, which builds candidate names from GETTER_POSTFIXES via
 * upperFirst. getSpecifiedFieldGetter, getClassAncestry and getFieldMap are standalone lookups
 * over rules, superclasses and field arrays.
 */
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
     * Suffixes appended to "get" plus the capitalised field name; the first public no-arg method
     * found wins, and the empty suffix comes first so an exact getter such as getName beats
     * getNames.
     */
    private static String[] GETTER_POSTFIXES = {"", "s", "es", "Array", "List", "Map", "Set", "Collection"};

    public static boolean errorsExist(DomainValidationResult rootResult, Object object) {
        return errorsExist(rootResult, object, null, true);
    }

    public static boolean errorsExist(DomainValidationResult rootResult, Object object, boolean recursive) {
        return errorsExist(rootResult, object, null, recursive);
    }

    /**
     * A null object or root result, or an object with no recorded result, gives false. When
     * recursive is false, errors on children of a result are ignored. Elements' own elements are
     * never visited.
     */
    public static boolean errorsExist(DomainValidationResult rootResult, Object object, String objectLocator,
            boolean recursive) {

        if ((object == null) || (rootResult == null)) {
            return false;
        }

        DomainValidationResult result = rootResult.getValidationResultForObject(object);
        if (result != null && (result.hasErrors() || (recursive && result.childrenHaveErrors()))) {
            return true;
        }

        // Only Collections and reference arrays are walked; an int[] is not an Object[], so itr
        // stays null and just the array's own result was checked.
        Iterator itr = null;
        if (object instanceof Collection) {
            itr = ((Collection) object).iterator();
        } else if (object instanceof Object[]) {
            itr = Arrays.asList(((Object[]) object)).iterator();
        }

        if (itr != null) {
            Object elem;
            while (itr.hasNext()) {
                elem = itr.next();
                result = rootResult.getValidationResultForObject(elem);
                if (result != null && (result.hasErrors() || (recursive && result.childrenHaveErrors()))) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean warningsExist(DomainValidationResult rootResult, Object object) {
        return warningsExist(rootResult, object, null);
    }

    /**
     * Like errorsExist but for warnings, with no recursive mode: only the object's own result and,
     * for a container, each element's own result are consulted.
     */
    public static boolean warningsExist(DomainValidationResult rootResult, Object object, String objectLocator) {

        if ((object == null) || (rootResult == null)) {
            return false;
        }

        DomainValidationResult result = rootResult.getValidationResultForObject(object);
        if (result != null && (result.hasWarnings())) {
            return true;
        }

        Iterator itr = null;
        if (object instanceof Collection) {
            itr = ((Collection) object).iterator();
        } else if (object instanceof Object[]) {
            itr = Arrays.asList(((Object[]) object)).iterator();
        }

        if (itr == null) {
            return false;
        }

        Object elem;
        while (itr.hasNext()) {
            elem = itr.next();
            result = rootResult.getValidationResultForObject(elem);
            if (result != null && (result.hasWarnings())) {
                return true;
            }
        }

        return false;
    }

    /**
     * getDeclaredField finds a field of any visibility declared on clazz itself; getField then
     * covers public inherited fields, and its NoSuchFieldException propagates when neither finds
     * the name.
     */
    public static Field getField(Class clazz, String fieldName) throws NoSuchFieldException {

        Field field = null;
        try {
            field = clazz.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException nsfe) {
        }

        if (field == null) {
            field = clazz.getField(fieldName);
        }

        return field;
    }

    /**
     * Get the value for a field in the specified object.
     *
     * @param object The object.
     * @param fieldName The name of the field for which to get the value.
     * @return The value.
     * @throws NoSuchFieldException If no field with the name is found for the
     *   object.
     */
    public static Object getFieldValue(Object object, String fieldName)
                throws NoSuchFieldException {
        // The field path wins when a field exists; getFieldValue(Object, Field) never throws, so
        // an unreadable field with no working getter yields null rather than an exception.
        try {
            Field field = getField(object.getClass(), fieldName);
            if (field != null) {
                return getFieldValue(object, field);
            }
        }
        catch (NoSuchFieldException nsfe) {
        }

        Object fieldValue = null;
        Method method = null;
        method = findFieldGetter(object, fieldName);

        if (method != null) {
            try {
                fieldValue = method.invoke(object);
                return fieldValue;
            }
            catch (Exception e) {
                // Any failure of the invocation, including an exception thrown by the getter
                // itself, is reported as a missing field.
                throw new NoSuchFieldException(
                        "field: " + fieldName + " not found" +
                                " on object: " + object);
            }
        }
        else {
            throw new NoSuchFieldException(
                    "field: " + fieldName + " not found" +
                            " on object: " + object);
        }
    }

    /**
     * Get the value for a field in the specified object.
     *
     * @param object The object.
     * @param field The field for which to get the value.
     * @return The value.
     */
    public static Object getFieldValue(Object object, Field field) {
        Object fieldValue = null;
        try {
            // setAccessible is not called, so reading a private field raises
            // IllegalAccessException and the value comes from a getter instead; null if no getter
            // exists or it throws.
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
                }
            }
        }
        return fieldValue;
    }

    /**
     * Returns the no-arg public method named by the first DomainValidationRule whose fieldName
     * matches and whose getter name resolves; unresolvable names are skipped, and null means no
     * rule supplied a getter.
     */
    public static Method getSpecifiedFieldGetter(ValidationRules rules, Object object, String fieldName) {

        ValidationRule[] ruleArray = rules.getRuleArray();
        for (int i = 0; i < ruleArray.length; i++) {
            DomainValidationRule domainRule;
            if (ruleArray[i] instanceof DomainValidationRule) {
                domainRule = ((DomainValidationRule) ruleArray[i]);
                if (domainRule.getFieldName() != null
                        && domainRule.getFieldName().equals(fieldName)
                        && domainRule.getFieldGetter() != null) {

                    try {
                        return object.getClass().getMethod(domainRule.getFieldGetter(), null);
                    }
                    catch (NoSuchMethodException nsme) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find a getter for the field, trying the getter postfixes on the field name
     * and on the field name with a matching postfix stripped.
     */
    public static Method findFieldGetter(Object object, String fieldName) {

        // fieldName must be non-empty, because upperFirst takes its first character.
        Class clazz = object.getClass();
        Method method = null;

        for (int i = 0; i < GETTER_POSTFIXES.length; i++) {
            try {
                method = clazz.getMethod(
                        "get" + upperFirst(fieldName) + GETTER_POSTFIXES[i], null);
            }
            catch (NoSuchMethodException nsme) {
            }

            if (method != null) {
                return method;
            }
        }

        // Second pass strips a suffix the name already ends with and retries every suffix on the
        // stem. Example: for addressList the first pass fails on getAddressList and its variants;
        // here the List suffix gives getAddress, and the es suffix then finds getAddresses.
        for (int i = 0; i < GETTER_POSTFIXES.length; i++) {
            if (fieldName.endsWith(GETTER_POSTFIXES[i])) {

                String getterName = "get"
                    + upperFirst(fieldName).substring(0,
                        fieldName.length() - GETTER_POSTFIXES[i].length());

                for (int j = 0; j < GETTER_POSTFIXES.length; j++) {
                    try {
                        method = clazz.getMethod((getterName
                                + GETTER_POSTFIXES[j]), null);
                    }
                    catch (NoSuchMethodException nsme) {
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
     * Get the ancestry of a class.
     *
     * @param clazz The class.
     * @return The class's superclasses in descending order of inheritance
     */
    public static Class[] getClassAncestry(Class clazz) {
        // Starts from the direct superclass, so clazz itself is excluded: for A extends B the
        // result is [B, Object]. Object, interfaces and primitives yield an empty array.
        List superClassList = new ArrayList();
        for (clazz = clazz.getSuperclass(); clazz != null; clazz = clazz
                .getSuperclass()) {
            superClassList.add(clazz);
        }

        Class[] superClasses = new Class[superClassList.size()];
        return (Class[]) superClassList.toArray(superClasses);
    }

    /**
     * If two fields share a name, the one later in the array replaces the earlier entry.
     */
    public static Map getFieldMap(Field[] fields) {

        Map fieldMap = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            fieldMap.put(fields[i].getName(), fields[i]);
        }
        return fieldMap;
    }

    private static String upperFirst(String value) {
        return new StringBuffer(value.substring(0, 1).toUpperCase())
                .append(value.substring(1)).toString();
    }
}
