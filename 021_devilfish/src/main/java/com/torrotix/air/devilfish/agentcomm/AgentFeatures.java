package com.torrotix.air.devilfish.agentcomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A collection of agent feature strings.
 *
 */
public class AgentFeatures implements Cloneable {
    /**
     * Feature names must match featureSyntax; a constant that does not will fail class
     * initialization in the static block below.
     */
    public static final String COMM_2017 = "comm-2017";

    /**
     * A dummy feature.
     */
    public static final String DUMMY_AGENT = "dummy-agent";

    /** format of a features */
    private static final Pattern featureSyntax = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");

    /** set of known features */
    private static final Set<String> knownFeatures;
    static {
        List<String> knownFeatureList = new ArrayList<>();

        // Validation runs at class load, so a malformed constant raises an error here, before any
        // instance is built.
        knownFeatureList.add(validateFeatureNameSyntax(COMM_2017));
        knownFeatureList.add(validateFeatureNameSyntax(DUMMY_AGENT));

        // Sorted and unmodifiable; getUnknownFeatures subtracts this fixed set.
        knownFeatures = Collections.unmodifiableSortedSet(new TreeSet<>(knownFeatureList));
    }


    /**
     * @param feature a feature name
     * @return the feature name (as a convenience for method chaining)
     */
    private static String validateFeatureNameSyntax(String feature) {
        // A null name throws NullPointerException before the pattern is consulted.
        feature.getClass(); // throw iff null

        if (!featureSyntax.matcher(feature).matches()) {
            throw new RuntimeException("illegal feature name: " + feature);
        }

        return feature;
    }


    /**
     * Sorted set, so duplicates collapse and iteration, toString and equals ignore insertion
     * order.
     */
    private final SortedSet<String> features = new TreeSet<>();


    /**
     * Initializes an empty set of features.
     */
    public AgentFeatures() {}


    /**
     * Initializes a new set of agent features with the given elements.
     *
     * @param features the initial agent features
     */
    public AgentFeatures(String ... features) {
        this();

        // Each name is validated; a malformed one throws and the constructor does not complete.
        for (String feature : features) {
            addFeature(feature);
        }
    }


    /**
     * This adds the given feature to this agent's feature set.
     *
     * @param feature the agent feature to add.
     */
    public void addFeature(String feature) {
        validateFeatureNameSyntax(feature);

        features.add(feature);
    }


    /**
     * Remove a single feature from this collection.
     *
     * @param feature the feature to remove
     */
    public void removeFeature(String feature) {
        // Malformed names throw rather than being ignored, even though they could never have been
        // added.
        validateFeatureNameSyntax(feature);

        features.remove(feature);
    }


    /**
     * This clears all supported agent features.
     */
    public void clearFeatures() {
        features.clear();
    }


    /**
     * This returns true if the given agent feature is supported.
     * An exception is thrown if no value is specified.
     *
     * @param feature the agent feature to check
     */
    public boolean isSupported(String feature) {
        validateFeatureNameSyntax(feature);

        return features.contains(feature);
    }


    /**
     * @return the set of feature names not recognized by this class
     */
    public Set<String> getUnknownFeatures() {
        // The result is a new set, and changing it does not affect this collection. It is empty
        // when every feature is known.
        Set<String> unknownFeatures = new TreeSet<>(this.features);
        unknownFeatures.removeAll(knownFeatures);
        return unknownFeatures;
    }


    /**
     * @return an iterable view of this features collection
     */
    public Iterable<String> iterable() {
        // This is the backing set itself, not a copy.
        return features;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AgentFeatures) {
            // Equal when both hold the same names, regardless of the order in which they were
            // added.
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


    @Override
    public String toString() {
        return features.toString();
    }


    @Override
    public AgentFeatures clone() {
        // A new instance with its own set, so changes to the clone do not reach this one.
        AgentFeatures clone = new AgentFeatures();
        clone.features.addAll(features);
        return clone;
    }
}
