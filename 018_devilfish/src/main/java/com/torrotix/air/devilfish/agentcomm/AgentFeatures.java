/*
 * Keeps a sorted set of feature names for an agent, such as compact or comm-2017, that can be
 * added, removed, queried and copied. Every name passed to the public methods is first checked
 * against one lowercase, hyphen-separated syntax, and a bad name throws a RuntimeException.
 * getUnknownFeatures splits off the names that are not among the constants declared here.
 */
package com.torrotix.air.devilfish.agentcomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class AgentFeatures implements Cloneable {

  public static final String COMM_2017 = "comm-2017";

  /**
   * Agent is a dummy agent.
   */
  public static final String DUMMY_AGENT = "dummy-agent";

  public static final String JAVA_DIST = "java-dist";


  /**
   * Client is asking Server to use and expects to use &quot;compact&quot;
   * message packaging.
   */
  public static final String COMPACT = "compact";


  /**
   * Server is telling client that it is capable of using &quot;compact&quot;
   * message packaging.
   */
  public static final String COMPACT_CAPABLE = "compact-capable";


  private static final Pattern featureSyntax;
  private static final Set<String> knownFeatures;

  static {
    // The pattern must be compiled before the validation calls below, because
    // validateFeatureNameSyntax reads it. For example, "compact-capable" matches, while "Compact",
    // "a--b" and "-x" do not.
    featureSyntax = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");

    final List<String> kf = new ArrayList<String>();
    kf.add(validateFeatureNameSyntax(COMM_2017));
    kf.add(validateFeatureNameSyntax(DUMMY_AGENT));
    kf.add(validateFeatureNameSyntax(JAVA_DIST));

    kf.add(validateFeatureNameSyntax(COMPACT));

    kf.add(validateFeatureNameSyntax(COMPACT_CAPABLE));
    
    // The constants are checked at class load, so a badly formed constant would fail class
    // initialization instead of failing later.
    knownFeatures = Collections.unmodifiableSortedSet(new TreeSet<String>(kf));
  }

  private static String validateFeatureNameSyntax(final String feature) {
    // Throws NullPointerException for a null name before the pattern match is tried.
    feature.getClass();
    if (!featureSyntax.matcher(feature).matches()) {
      throw new RuntimeException("illegal feature name: " + feature);
    }
    return feature;
  }

  /**
   * A TreeSet drops duplicate names and keeps iteration and toString in sorted order.
   */
  private final SortedSet<String> features = new TreeSet<String>();

  public AgentFeatures() {
  }

  public AgentFeatures(final String... features) {
    this();
    for (String f : features) {
      addFeature(f);
    }
  }

  public void addFeature(final String feature) {
    validateFeatureNameSyntax(feature);
    this.features.add(feature);
  }

  public void removeFeature(final String feature) {
    validateFeatureNameSyntax(feature);
    this.features.remove(feature);
  }

  public void clearFeatures() {
    this.features.clear();
  }

  public boolean isSupported(final String feature) {
    validateFeatureNameSyntax(feature);
    return this.features.contains(feature);
  }


  /**
   * Returns features that are not known to this version of the Devilfish Commons
   * library.
   *
   * @return the set of unknown features.
   */
  public Set<String> getUnknownFeatures() {
    // Works on a copy, so the instance's own set is unchanged. For example, {compact, foo-bar}
    // gives {foo-bar}.
    final Set<String> unknownFeatures = new TreeSet<String>(features);
    unknownFeatures.removeAll(knownFeatures);
    return unknownFeatures;
  }


  public Iterable<String> iterable() {
    // Returns the internal set itself, not a copy, so it reflects later changes.
    return this.features;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof AgentFeatures) {
      return this.features.equals(((AgentFeatures) obj).features);
    }
    return false;
  }

  @Override
  public String toString() {
    return this.features.toString();
  }

  @Override
  public AgentFeatures clone() {
    // Builds a fresh instance instead of calling super.clone(), so the copy gets its own TreeSet.
    final AgentFeatures clone = new AgentFeatures();
    clone.features.addAll(this.features);
    return clone;
  }
}
