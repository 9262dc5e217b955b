package com.torrotix.air.devilfish.agentcomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A set of agent features. Agent features are identified by an opaque string
 * using {@link #validateFeatureNameSyntax}. The syntax only allows
 * lowercase ASCII alphanumerics and dashes. This allows parsing of feature
 * names in textual form while limiting the possible charset issues.<br/>
 * <br/>
 * A set of known feature names are listed as constants. See:<br/>
 * <ul>
 * <li>{@link #DUMMY_AGENT}
 * </ul>
 */
public class AgentFeatures implements Cloneable {
    /**
     * Indicates that the agent is running in 'dummy mode', such that the agent
     * does not actually perform any operations.
     */
    public static final String DUMMY_AGENT = "dummy-agent";

    /**
     * Indicates that the platform has a Java distribution.
     */
    public static final String JAVA_DIST = "java-dist";

    /**
     * Indicates the agent has the ability to run with minimal dependencies.
     */
    public static final String COMPACT = "compact";

    /**
     * Indicates the platform can be upgraded to {@link #COMPACT}.
     */
    public static final String COMPACT_CAPABLE = "compact-capable";

    /**
     * Indicates a specific capability for a communication session 
     */
    public static final String COMM_2017 = "comm-2017";

    /**
     * One or more groups of lowercase letters and digits joined by single dashes. "comm-2017"
     * passes, while "-a", "a--b", "a-" and "A" are rejected.
     */
    private static final Pattern featureSyntax = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");
    private static final Set<String> knownFeatures;
    static {
        // Runs at class load, so a malformed constant makes class initialization fail.
        List<String> kf = new ArrayList<String>();
        kf.add(validateFeatureNameSyntax(COMM_2017));
        kf.add(validateFeatureNameSyntax(DUMMY_AGENT));
        kf.add(validateFeatureNameSyntax(JAVA_DIST));
        kf.add(validateFeatureNameSyntax(COMPACT));
        kf.add(validateFeatureNameSyntax(COMPACT_CAPABLE));
        knownFeatures = Collections.unmodifiableSortedSet(new TreeSet<String>(kf));
    }

    /**
     * Always a TreeSet, so iteration, equals and toString follow sorted content regardless of
     * insertion order.
     */
    private final SortedSet<String> features;

    private static String validateFeatureNameSyntax(String feature) {
        // A null name throws NullPointerException before the pattern is applied.
        feature.getClass(); // null check
        if (!featureSyntax.matcher(feature).matches()) {
            throw new RuntimeException("illegal feature name: " + feature);
        }
        return feature;
    }

    /**
     * Default constructor; no features are added to the feature set.
     */
    public AgentFeatures() {
        features = new TreeSet<String>();
    }

    /**
     * Convenience constructor equivalent to a default instance followed by
     * calls to {@link #addFeature(String)} for each argument.
     * @param features zero or more features
     */
    public AgentFeatures(String... features) {
        this();
        for (String f : features) {
            addFeature(f);
        }
    }

    /**
     * Adds the named feature to this set.
     * @param feature the feature to add
     */
    public void addFeature(String feature) {
        validateFeatureNameSyntax(feature);
        features.add(feature);
    }

    /**
     * Removes the named feature from this set.
     * @param feature the feature to remove
     */
    public void removeFeature(String feature) {
        // Removing or querying with a malformed name throws instead of acting as a no-op or
        // returning false.
        validateFeatureNameSyntax(feature);
        features.remove(feature);
    }

    /**
     * Removes all features from this set.
     */
    public void clearFeatures() {
        features.clear();
    }

    /**
     * Indicates whether the named feature is in this set.
     * @param feature the feature name
     * @return true if the feature is in this set
     */
    public boolean isSupported(String feature) {
        validateFeatureNameSyntax(feature);
        return features.contains(feature);
    }

    /**
     * @return lexicographically sorted set of all features that are unrecognized
     */
    public Set<String> getUnknownFeatures() {
        // Returns a copy, e.g. {"compact", "foo"} gives {"foo"}. Changing the result affects
        // neither this set nor knownFeatures.
        Set<String> unknownFeatures = new TreeSet<String>(features);
        unknownFeatures.removeAll(knownFeatures);
        return unknownFeatures;
    }

    /**
     * @return an iterator over feature name strings in lexicographical order.
     */
    public Iterable<String> iterable() {
        // Returns the live set, so removing through its iterator changes this object.
        return features;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AgentFeatures) {
            return features.equals(((AgentFeatures) obj).features);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return features.hashCode();
    }

    /**
     * @return a textual representation of the contained feature names
     */
    @Override
    public String toString() {
        return features.toString();
    }

    /**
     * @return a deep copy of this object that does not share any internal data
     */
    @Override
    public AgentFeatures clone() {
        // Feature names are immutable strings, so copying the set is enough to share nothing. The
        // result is always a plain AgentFeatures.
        AgentFeatures clone = new AgentFeatures();
        clone.features.addAll(this.features);
        return clone;
    }
}
