/*
 * Collects the outcome of validating one object as a tree: each node holds the object, the
 * validation exceptions raised for it, a link to its parent node and its child nodes keyed by the
 * child object. Adding a child for an object already present merges into the existing node instead
 * of replacing it, so each distinct object (by equals and hashCode) appears once under a given
 * parent. Queries walk the tree recursively to find the node for an object or to ask whether any
 * descendant holds errors or warnings.
 */
package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DomainValidationResult {
    protected Object object = null;
    /**
     * Set by addChildValidationResult on the parent, and null for a root result.
     */
    protected DomainValidationResult parentResult = null;

    // object/result
    protected Map childResultMap = new HashMap();

    /**
     * Kept in insertion order with no duplicate check, so merging the same result twice lists its
     * exceptions twice.
     */
    protected List validationExceptionList = new ArrayList();

    public DomainValidationResult(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public DomainValidationResult getParentResult() {
        return parentResult;
    }

    public void setParentResult(DomainValidationResult parentResult) {
        this.parentResult = parentResult;
    }

    public void addValidationException(ValidationException validationException) {
        validationExceptionList.add(validationException);
    }

    /**
     * Returns a new array sized to the list, so changing the array does not change this result.
     */
    public ValidationException[] getValidationExceptionArray() {
        ValidationException[] exceptions = new ValidationException[validationExceptionList.size()];
        exceptions = (ValidationException[])validationExceptionList.toArray(exceptions);
        return exceptions;
    }

    /**
     * Merging keys on the child's object, so a second result for an equal object is folded into
     * the first: adding results for A with [e1] and then [e2] leaves one child for A holding [e1,
     * e2]. The incoming result's parent is set to this node in both cases, though after a merge
     * only the existing node stays in the map.
     */
    public void addChildValidationResult(DomainValidationResult result) {
        // set the parent result
        result.setParentResult(this);

        // check if this object has been validated already
        DomainValidationResult existingResult = (DomainValidationResult)childResultMap.get(result.getObject());

        // if so, merge the results
        if (existingResult != null) {
            existingResult.mergeResult(result);
        }
        // otherwise just add the result
        else {
            childResultMap.put(result.getObject(), result);
        }
    }

    /**
     * The order follows the HashMap, not the order in which children were added.
     */
    public DomainValidationResult[] getChildValidationResultArray() {
        DomainValidationResult[] results = new DomainValidationResult[childResultMap.values().size()];
        results = (DomainValidationResult[])childResultMap.values().toArray(results);
        return results;
    }

    /**
     * Searches depth first: this node, then a direct child by map lookup, then each child's
     * subtree in map iteration order. Returns null when no node in the tree holds an equal object.
     */
    public DomainValidationResult getValidationResultForObject(Object object) {
        // return nothing if object is null
        if (object == null) {
            return null;
        }

        // check self
        if (this.object.equals(object)) {
            return this;
        }

        // check children
        DomainValidationResult result = null;

        // first check each result, for immediate child
        result = (DomainValidationResult)childResultMap.get(object);
        if (result != null) {
            return result;
        }

        // next check each child for indirect child
        Iterator itr = childResultMap.values().iterator();
        while (itr.hasNext()) {
            DomainValidationResult childResult = (DomainValidationResult)itr.next();
            result = childResult.getValidationResultForObject(object);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Copies the other result's exceptions and children into this node. Each child goes through
     * addChildValidationResult, so children for equal objects merge recursively and are reparented
     * to this node, while the other result's own list and map stay as they were.
     */
    public void mergeResult(DomainValidationResult result) {
        // add all validation exceptions
        ValidationException[] exceptions = result.getValidationExceptionArray();
        for (int i = 0; i < exceptions.length; i++) {
            addValidationException(exceptions[i]);
        }

        // add all child results
        DomainValidationResult[] childResults = result.getChildValidationResultArray();
        for (int i = 0; i < childResults.length; i++) {
            addChildValidationResult(childResults[i]);
        }
    }

    /**
     * Only this node's exceptions count. An empty list gives false, and so does a list that holds
     * only warnings.
     */
    public boolean hasErrors() {
        Iterator itr = validationExceptionList.iterator();
        while (itr.hasNext()) {
            ValidationException ve = (ValidationException)itr.next();
            if (!ve.isWarning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counterpart of hasErrors that matches on exceptions flagged as warnings.
     */
    public boolean hasWarnings() {
        Iterator itr = validationExceptionList.iterator();
        while (itr.hasNext()) {
            ValidationException ve = (ValidationException)itr.next();
            if (ve.isWarning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks every descendant but not this node itself, stopping at the first child subtree that
     * holds a non-warning exception.
     */
    public boolean childrenHaveErrors() {
        Iterator itr = childResultMap.values().iterator();
        while (itr.hasNext()) {
            DomainValidationResult result = (DomainValidationResult)itr.next();
            if (result.hasErrors() || result.childrenHaveErrors()) {
                return true;
            }
        }
        return false;
    }

    public boolean childrenHaveWarnings() {
        Iterator itr = childResultMap.values().iterator();
        while (itr.hasNext()) {
            DomainValidationResult result = (DomainValidationResult)itr.next();
            if (result.hasWarnings() || result.childrenHaveWarnings()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each child prints its own braced block inside this one, so the braces nest one level per
     * tree depth.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("DomainValidationResult {\n");
        // add the object
        buf.append("object : " + object + "\n");
        // add validation exceptions
        ValidationException[] exceptions = getValidationExceptionArray();
        for (int i = 0; i < exceptions.length; i++) {
            buf.append(exceptions[i].toString() + "\n");
        }
        // add child result exceptions
        DomainValidationResult[] results = getChildValidationResultArray();
        for (int i = 0; i < results.length; i++) {
            buf.append(results[i].toString() + "\n");
        }
        buf.append("}\n");
        return buf.toString();
    }
}
