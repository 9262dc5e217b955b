package com.torrotix.commons.util.weighted;

/**
 * Computes the weight an object is sorted by.
 */
public interface WeightFunction<W extends Comparable<W>, T> {

    W weigh(T object);
}
