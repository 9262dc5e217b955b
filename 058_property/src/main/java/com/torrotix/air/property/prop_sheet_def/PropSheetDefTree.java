package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hierarchy of PropSheetDef objects,
 * arranged in a tree structure. Objects of this type define the interface
 * for a PropSheet, and identify which PropSheetDef objects make up this
 * PropSheet tree. 
 */
public class PropSheetDefTree {
    private String name;
    private PropSheetDef propSheetDef;
    private List<PropSheetDefTree> children = new ArrayList<PropSheetDefTree>();
    private List<String> ignoreList = new ArrayList<String>();

    public PropSheetDefTree(String name, PropSheetDef propSheetDef) {
        this.name = name;
        this.propSheetDef = propSheetDef;
    }

    public String getName() {
        return name;
    }

    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    /**
     * Uses equals(), so the same tree is never added twice.
     */
    public void addPropSheetDefTree(PropSheetDefTree childTree) {
        if (!children.contains(childTree)) {
            children.add(childTree);
        }
    }

    public List<PropSheetDefTree> getChildPropSheetDefTreeList() {
        return Collections.unmodifiableList(children);
    }

    public PropSheetDefTree getChildPropSheetDefTree(String name) {
        PropSheetDefTree result = null;

        // The loop does not stop at a match, so if two children share a name, the last one wins.
        for (PropSheetDefTree child : children) {
            if (child.getName().equals(name)) {
                result = child;
            }
        }

        return result;
    }

    /**
     * Turn off a property, this property will be ignored during resolve
     */
    public void ignoreProperty(String propertyName) {
        String childName;
        String remainingName;

        int firstSlash = propertyName.indexOf("/");
        if (firstSlash >= 0) {
            childName = propertyName.substring(0, firstSlash);
            remainingName = propertyName.substring(firstSlash + 1);

            PropSheetDefTree child = getChildPropSheetDefTree(childName);
            if (child != null) {
                child.ignoreProperty(remainingName);
            }
        } else {
            // Duplicates are not filtered.
            ignoreList.add(propertyName);
        }
    }
    
    public boolean isIgnoring(String propertyName) {
        boolean result = false;
        
        // Only an exact match against names ignored at this level counts. Slash paths are not
        // followed here.
        if (ignoreList.contains(propertyName)) {
            result = true;
        }
        
        return result;
    }

    /**
     * Resolves given properties (hierarchical) against this PropSheetDefTree's
     * hierarchy of PropSheetDef objects.
     * 
     * Properties that relate to unused PropSheetDef are not returned by this
     * method.
     * 
     * @param submittedProperties a map of properties
     * @return map of properties, that belong to this PropSheetDefTree,
     * with qualifiied names, and extra properties removed
     */
    public Map<String, String> resolve(Map<String,String> submittedProperties) {
        // Example: this def has "name" and child "db" has "host". Submitted
        // {"name":"y","db/host":"x","other/z":"w"} resolves to {"name":"y","db/host":"x"}.
        // "other/z" is dropped because there is no child "other".
        Map<String,String> result = new HashMap<String,String>();

        // first add all properties defined by this PropSheetDef
        List<PropDef> properties = new ArrayList<PropDef>();
        if (propSheetDef != null) {
            properties = propSheetDef.getPropDefList();
        }
        for (PropDef property : properties) {
            String propertyName = property.getName();
            if (!isIgnoring(propertyName)) {
                String propValue = submittedProperties.get(propertyName);
                // Properties submitted with a null value, or not submitted at all, are left out of
                // the result rather than stored as null.
                if (propValue != null) {
                    result.put(property.getName(), propValue);
                }
            }
        }

        // then add child PropSheetDefTree properties
        for (PropSheetDefTree child : children) {
            Map<String,String> submittedChildProperties = new HashMap<String,String>();

            String childName = child.getName();
            // The slash is part of the prefix, so child "db" does not pick up "db2/x". "db/sub/x"
            // reaches the child as "sub/x" and is handled there recursively.
            String childPrefix = childName + "/";
            
            //filter child properties from parent for resolve
            for (Map.Entry<String, String> submittedEntry : submittedProperties.entrySet()) {
                String propertyName = submittedEntry.getKey();
                
                if (propertyName.startsWith(childPrefix)) {
                    String childPropertyName = propertyName.substring(childPrefix.length());
                    submittedChildProperties.put(childPropertyName, submittedEntry.getValue());
                }
            }

            //get child properties
            Map<String, String> childProperties = child.resolve(submittedChildProperties);
            
            //apply child properties to resolved properties
            for (Map.Entry<String, String> resolvedEntry : childProperties.entrySet()) {
                String propertyName = resolvedEntry.getKey();
                String propValue = resolvedEntry.getValue();
                // Child results are re-prefixed with the child name, so every key stays a full
                // path from this node.
                result.put(child.getName() + "/" + propertyName, propValue);
            }
        }

        return result;
    }

    /**
     * Determine if a property is defined as secure.
     * 
     * @return true if the property is secure, false if not
     */
    public boolean isPropertySecure(String propertyName) {
        // False when the child on the path does not exist or the property is not defined.
        boolean result = false;

        // see if this property is in a child PropSheetDefTree, if so recurse
        int firstSlash = propertyName.indexOf("/");
        if (firstSlash >= 0) {
            String childName = propertyName.substring(0, firstSlash);
            String remainingName = propertyName.substring(firstSlash + 1);

            PropSheetDefTree child = getChildPropSheetDefTree(childName);
            if (child != null) {
                result = child.isPropertySecure(remainingName);
            }
        // otherwise look through the props in this PropSheetDef
        } else {
            if (propSheetDef != null) {
                PropDef propDef = propSheetDef.getPropDef(propertyName);
                if (propDef != null && propDef.isSecure()) {
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * Determine if a property value is valid.
     *
     * @param propertyName name of property to check
     * @param propValue value of the property to check
     * @return true if the value is valid, false if not
     */
    public boolean isValueValid(String propertyName, String propValue) {
        // Starts as true, so a property with no matching child or PropDef counts as valid. Only a
        // defined PropDef can reject a value.
        boolean result = true;

        // see if this property is in a child PropSheetDefTree, if so recurse
        int firstSlash = propertyName.indexOf("/");
        if (firstSlash >= 0) {
            String childName = propertyName.substring(0, firstSlash);
            String remainingName = propertyName.substring(firstSlash + 1);

            PropSheetDefTree child = getChildPropSheetDefTree(childName);
            if (child != null) {
                result = child.isValueValid(remainingName, propValue);
            }
        // otherwise look through the props in this PropSheetDef
        } else {
            if (propSheetDef != null) {
                PropDef propDef = propSheetDef.getPropDef(propertyName);
                if (propDef != null) {
                    if (!propDef.isValidValue(propValue)) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Return a PropDef - inspects PropSheetDef, but also can inspect
     * PropSheetDefTree if no such PropDef exists in PropSheetDef.
     */
    public PropDef getPropDef(String propertyName) {
        PropSheetDef propSheetDef = getPropSheetDef();
        PropDef result = null;
        
        // Unlike the other lookups, the full name, slash included, is tried on this def first.
        // Only if that fails is the child path followed.
        if (propSheetDef != null) {
            result = propSheetDef.getPropDef(propertyName);
        }
        
        if (result == null) {
            int firstSlash = propertyName.indexOf("/");
            if (firstSlash >= 0) {
                String childName = propertyName.substring(0, firstSlash);
                String propDefName = propertyName.substring(firstSlash + 1);

                PropSheetDefTree childTree = getChildPropSheetDefTree(childName);
                if (childTree != null) {
                    result = childTree.getPropDef(propDefName);
                }
            }
        }
        
        return result;
    }
}
