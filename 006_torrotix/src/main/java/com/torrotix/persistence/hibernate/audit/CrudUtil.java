/*
 * Compares two entities' @Auditable fields through reflection and reports each property that
 * differs as a Change. calculateChanges walks the fields and reads each value through
 * retrieveObjectValue, which gets a getter name from getGetterMethodName and invokes it. Old and
 * new values are compared by reference, then by equals, and collections also by their elements
 * regardless of order. Dotted property paths are followed through nested entities by recursion,
 * and reflection failures surface as AuditException.
 */
package com.torrotix.persistence.hibernate.audit;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.audit.event.Change;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class CrudUtil {
    /**
     * Only fields declared directly on the old entity's runtime class are scanned, not inherited
     * ones. Each field is read from both entities by the same getter name, so newEntity must
     * expose those getters too.
     */
    public static List<Change> calculateChanges(AbstractEntity<Serializable> oldEntity, AbstractEntity<Serializable> newEntity) throws AuditException {
        List<Change> changes = new ArrayList<Change>();
        
        for (Field field : oldEntity.getClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(Auditable.class)) {
                continue;
            }
            
            String property = field.getName();

            Object oldValue = retrieveObjectValue(oldEntity, property);
            Object newValue = retrieveObjectValue(newEntity, property);
            
            // The same reference, including both null, means no change. A null old value with a
            // non-null new one falls through and is recorded.
            if (oldValue == newValue) {
                continue;
            }
            
            if (oldValue != null) {
                if (oldValue.equals(newValue)) {
                    continue;
                }
                else if (oldValue instanceof Collection<?> && newValue instanceof Collection<?>) {
                    if (((Collection<?>)oldValue).isEmpty() && ((Collection<?>)newValue).isEmpty()) {
                        continue;
                    }
                    Collection<?> oldCollection = (Collection<?>) oldValue;
                    Collection<?> newCollection = (Collection<?>) newValue;
                    Collection<?> newFromOld = CollectionUtils.subtract(oldCollection, newCollection);
                    Collection<?> oldFromNew = CollectionUtils.subtract(newCollection, oldCollection);
                    if (newFromOld.isEmpty() && oldFromNew.isEmpty()) {
                        continue;
                    }
                }
            }

            // Reached for null-to-value, for value-to-null (equals with null is false) and for any
            // other difference.
            Change change = new Change(property, oldValue, newValue);
            changes.add(change);
        }
        
        return changes;
    }
    
    /**
     * Builds the property from an accessor name: "getName" gives 'n' plus "ame", so "name". Names
     * of three characters or fewer, or without a get/set prefix (including is-prefixed ones), give
     * null.
     */
    public static String getPropertyName(String methodName) {
        if (StringUtil.isEmpty(methodName) || methodName.length() <= 3) {
            return null;
        }
        
        if (!methodName.startsWith("get") && !methodName.startsWith("set")) {
            return null;
        }
        
        String prop = methodName.substring(4);
        char c = Character.toLowerCase(methodName.charAt(3));
        return c + prop;
    }

    /**
     * Tries "get" plus the capitalised name, then "is" plus it, so "active" tries getActive and
     * then isActive. getDeclaredMethod only finds no-argument methods declared on that exact
     * class, so an inherited getter is not found. An empty name returns null.
     */
    public static String getGetterMethodName(Class<?> classs, String propertyName) throws NoSuchMethodException {
        if (StringUtil.isEmpty(propertyName) || propertyName.length() <= 0) {
            return null;
        }
        
        char c = Character.toUpperCase(propertyName.charAt(0));
        String getter = "get" + c + propertyName.substring(1);
        try {
            classs.getDeclaredMethod(getter);
        }
        catch (NoSuchMethodException e) {
            getter = "is" + c + propertyName.substring(1);
            try {
                classs.getDeclaredMethod(getter);
            }
            catch (NoSuchMethodException e1) {
                throw new NoSuchMethodException("No getter method with 'get' or 'is' for property " + propertyName + " in class " + classs.getCanonicalName());
            }
        }

        return getter;
    }

    public static Object retrieveObjectValue(AbstractEntity<Serializable> entity, String property) throws AuditException {
        // A dotted path such as "customer.address.city" reads "customer", then recurses on
        // "address.city" against the returned object, which must be an AbstractEntity. A null link
        // ends the walk with null.
        if (property.contains(".")) {
            String[] props = property.split("\\.");
            
            try {
                Method method = entity.getClass().getDeclaredMethod(getGetterMethodName(entity.getClass(), props[0]));
                // Lets non-public getters declared on the class be invoked.
                method.setAccessible(true);
                @SuppressWarnings("unchecked")
                AbstractEntity<Serializable> ivalue = (AbstractEntity<Serializable>) method.invoke(entity);
                if (ivalue == null) return null;
                return retrieveObjectValue(ivalue, property.substring(props[0].length() + 1));
            }
            catch (Exception e) {
                // Missing getters, failed casts and exceptions thrown by the getter itself all
                // come out wrapped here.
                throw new AuditException("Failed to retrieve value for " + property, e);
            }
        }
        else {
            try {
                Method method = entity.getClass().getDeclaredMethod(getGetterMethodName(entity.getClass(), property));
                method.setAccessible(true);
                return method.invoke(entity);
            }
            catch (Exception e) {
                throw new AuditException("Failed to retrieve value for " + property, e);
            }
        }
    }

    /**
     * Unlike retrieveObjectValue, this uses getMethod, so the getter must also be public. It
     * returns the declared return type of the last getter rather than the runtime type of its
     * value.
     */
    public static Class<?> retrieveObjectType(AbstractEntity<Serializable> entity, String property) throws AuditException {
        if (property.contains(".")) {
            String[] props = property.split("\\.");

            try {
                Method method = entity.getClass().getMethod(getGetterMethodName(entity.getClass(), props[0]));
                @SuppressWarnings("unchecked")
                AbstractEntity<Serializable> ivalue = (AbstractEntity<Serializable>) method.invoke(entity);
                return retrieveObjectType(ivalue, property.substring(props[0].length() + 1));
            }
            catch (Exception e) {
                throw new AuditException("Failed to retrieve value for " + property, e);
            }
        }
        else {
            try {
                Method method = entity.getClass().getMethod(getGetterMethodName(entity.getClass(), property));
                return method.getReturnType();
            }
            catch (Exception e) {
                throw new AuditException("Failed to retrieve value for " + property, e);
            }
        }
    }
    
    /**
     * Ids are not unique between types, thus combine it with the class name to create a unique key
     */
    public static Serializable createEntityUniqueKey(AbstractEntity<Serializable> entity) {
        // For example, an entity of class com.example.Order with id 42 gives
        // "com.example.Order#42".
        return entity.getClass().getCanonicalName() + "#" + entity.getId();
    }

}
