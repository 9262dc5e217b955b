package com.torrotix.commons.xml.marshall;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one unmarshalling run: the engine and a stack of the objects being built.
 * The first object pushed is the root, the result of the run.
 */
public class MarshallingContext {

    private final List<Object> stack = new ArrayList<Object>();
    private MarshallingEngine engine;

    public void push(Object object) {
        stack.add(object);
    }

    /**
     * @return the object pushed last, removed from the stack
     */
    public Object pop() {
        return stack.remove(stack.size() - 1);
    }

    /**
     * @return the object pushed last, or null if the stack is empty
     */
    public Object peek() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * @return the root object (pushed first), or null if nothing was pushed
     */
    public Object get() {
        return stack.isEmpty() ? null : stack.get(0);
    }

    public MarshallingEngine getEngine() {
        return engine;
    }

    public void setEngine(MarshallingEngine engine) {
        this.engine = engine;
    }
}
