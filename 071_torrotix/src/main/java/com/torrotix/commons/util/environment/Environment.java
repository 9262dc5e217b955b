package com.torrotix.commons.util.environment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The environment variables handed to child processes. The global instance starts as this process's
 * environment and can be changed with {@link #update(EnvironmentUpdate)}.
 */
public class Environment {

    private static final Environment GLOBAL = createFromSystem();

    private volatile Map<String, String> variables;

    private Environment(Map<String, String> variables) {
        this.variables = Collections.unmodifiableMap(new HashMap<String, String>(variables));
    }

    public static Environment getGlobalInstance() {
        return GLOBAL;
    }

    /** A new instance holding this process's environment. */
    public static Environment createFromSystem() {
        return new Environment(System.getenv());
    }

    public String get(String name) {
        return variables.get(name);
    }

    /** Makes {@code target} (e.g. a ProcessBuilder's environment) hold exactly these variables. */
    public void copyTo(Map<String, String> target) {
        Map<String, String> current = variables;
        target.clear();
        target.putAll(current);
    }

    public Map<String, String> toImmutableMap() {
        return variables;
    }

    /** Lets {@code update} edit a copy of the variables, then makes that copy current. */
    public synchronized void update(EnvironmentUpdate update) {
        Map<String, String> view = new HashMap<String, String>(variables);
        update.update(view);
        variables = Collections.unmodifiableMap(view);
    }
}
