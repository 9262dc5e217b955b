package com.torrotix.air.workflow;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Root to scoping activity types. These scoping activities do not perform
 * domain work. Rather they have control structures which involve other activities.
 */
public abstract class CompositeActivity
        extends Activity {
    private static final long serialVersionUID = 0l;
    private static final Logger log = Logger.getLogger(CompositeActivity.class);

    
    // Serialized child list, re-attached as children after deserialization.
    private List<Activity> children;

    /**
     * Defaults to false, so children run synchronously unless this is set.
     */
    private boolean asyncChildExecution;

    /**
     * @param uuid the id of the activity instance.
     */
    public CompositeActivity(UUID uuid) {
        super(uuid);
    }

    /**
     * @param name the name of the activity instance.
     */
    public CompositeActivity(String name) {
        super(name);
    }

    /**
     * Configures execution of child activities.
     * <p>
     * If set to true the children are executed asynchronously.
     * If false children are processed synchronously.
     * 
     * @param asyncChildExecution the async execution flag.
     */
    public void setAsynchronousChildExecution(boolean asyncChildExecution) {
        this.asyncChildExecution = asyncChildExecution;
    }
    
    /**
     * Determines if the children are processed asynchronously or not.
     * 
     * @return true if children should be executed asynchronously.
     */
    public boolean isAsynchronousChildExecution() {
        return this.asyncChildExecution;
    }
    
    /**
     * Adds the deserialized children as child activities if none are attached yet.
     */
    private void readObject(ObjectInputStream objectInputStream) 
            throws IOException, ClassNotFoundException {

        // Restores this class's fields, including its own children list, which is separate from
        // Activity's private one. Each child is re-added through addChild only when Activity has
        // no children yet. This rebuilds parent and graph links without adding any child twice.
        objectInputStream.defaultReadObject();
        
        if (this.children != null) {
            log.debug("Loading a CompositeActivity (" + getName() + ") which had children.");
            log.debug("The Activity for this already has " + getChildren().size() + " children.");
            
            if (this.getChildren().size() == 0) {
                for (Activity childActivity : this.children) {
                    this.addChild(childActivity);
                }
            }
        }
    }
    

}
