/*
 * Keeps a sorted set of feature names for a relay that can be added, removed, queried and copied.
 * Every name passed to the public methods must match a lowercase, hyphen-separated syntax or a
 * RuntimeException is thrown. Only comm-2017 counts as known, so getUnknownFeatures returns every
 * other name held.
 */
package com.torrotix.air.devilfish.agentcomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class RelayFeatures implements Cloneable {

  public static final String COMM_2017 = "comm-2017";

  private static final Pattern featureSyntax;
  private static final Set<String> knownFeatures;

  static {
    // Must be assigned before validateFeatureNameSyntax runs on the constant below, since that
    // method reads it.
    featureSyntax = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");

    final List<String> kf = new ArrayList<String>();
    kf.add(validateFeatureNameSyntax(COMM_2017));
    knownFeatures = Collections.unmodifiableSortedSet(new TreeSet<String>(kf));
  }

  private static String validateFeatureNameSyntax(final String feature) {
    // Throws NullPointerException for a null name before matching.
    feature.getClass();
    if (!featureSyntax.matcher(feature).matches()) {
      throw new RuntimeException("illegal feature name: " + feature);
    }
    return feature;
  }

  /**
   * A TreeSet removes duplicates and gives a stable sorted order for iteration and toString.
   */
  private final SortedSet<String> features = new TreeSet<String>();

  public RelayFeatures() {
  }

  public RelayFeatures(final String... features) {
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
    // Copies first, so the held set is untouched. For example, {comm-2017, x-y} gives {x-y}.
    final Set<String> unknownFeatures = new TreeSet<String>(features);
    unknownFeatures.removeAll(knownFeatures);
    return unknownFeatures;
  }


  public Iterable<String> iterable() {
    // Returns the live internal set, so later changes show through it.
    return this.features;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof RelayFeatures) {
      return this.features.equals(((RelayFeatures) obj).features);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Follows the set contents, so two instances that are equal also hash alike.
    return this.features.hashCode();
  }

  @Override
  public String toString() {
    return this.features.toString();
  }

  @Override
  public RelayFeatures clone() {
    // A new instance with its own TreeSet keeps the clone independent of this one.
    final RelayFeatures clone = new RelayFeatures();
    clone.features.addAll(this.features);
    return clone;
  }
}
