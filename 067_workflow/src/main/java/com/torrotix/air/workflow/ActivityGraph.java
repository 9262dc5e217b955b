package com.torrotix.air.workflow;

import java.io.Serializable;

/**
 * ActivityGraph object, contains a parent Activity hierarchy.
 */
public class ActivityGraph implements Serializable {

    
    /**
     * Explicit serialVersionUID for the object.
     */
    private static final long serialVersionUID = 384023842L;
    /**
     * Root Activity for this ActivityGraph.
     */
    private Activity rootActivity;
    
    /**
     * Constructor without a root Activity.
     */
    ActivityGraph() {
    }
    
    /**
     * Full Constructor taking a root Activity.
     * @param root the root Activity.
     */
    public ActivityGraph(Activity root) {
        super();
        this.setRootActivity(root);
    }
    
    /**
     * Retrieves the Activity Graph's root Activity.
     * @return the root Activity.
     */
    public Activity getRootActivity() {
        return this.rootActivity;
    }
    
    /**
     * Sets the root Activity to something else.
     * 
     * @param root the new root Activity.
     */
    public void setRootActivity(Activity root) {
        // A root must have no parent. The root is stored before the graph cascades to its subtree.
        // A null root is allowed, and the previous root keeps its graph reference.
        if (root != null) {
            if (root.getParentActivity() != null) {
                throw new IllegalArgumentException(
                    "Root activity can not have a parent activity.");
            }
        }
        
        this.rootActivity = root;
        
        if (root != null) {
            root.setActivityGraph(this);
        }
    }
}
