/*
 * Pairs an object with a weight, either given or computed once by a WeightFunction in weight().
 * Pairs are ordered by their weights alone, so two pairs with equal weights compare as 0 whatever
 * their objects.
 */
package com.torrotix.commons.util.weighted;

/**
 * An object paired with its weight; orders by the weight's natural ordering.
 */
public class WeightedObject<W extends Comparable<W>, T> implements Comparable<WeightedObject<W, T>> {

    private final W weight;
    private final T object;

    public static <W extends Comparable<W>, T> WeightedObject<W, T> weight(T object, WeightFunction<W, T> f) {
        return new WeightedObject<W, T>(f.weigh(object), object);
    }

    public WeightedObject(W weight, T object) {
        this.weight = weight;
        this.object = object;
    }

    public W getWeight() {
        return weight;
    }

    public T getObject() {
        return object;
    }

    @Override
    public int compareTo(WeightedObject<W, T> other) {
        // A null weight on this side throws NullPointerException.
        return weight.compareTo(other.weight);
    }
}
