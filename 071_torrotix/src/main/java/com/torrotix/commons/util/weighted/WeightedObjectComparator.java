package com.torrotix.commons.util.weighted;

import java.util.Comparator;

/**
 * <p>A comparator that uses a specified comparator for object
 * weights and returns the results of that comparison as the result of the 
 * object comparison.</p>
 *  
 * <code>W</code> extends Comparable since these are the objects that are
 * compared; <code>T</code> may be of any type.
 */

public class WeightedObjectComparator<W extends Comparable<W>, T> implements
        Comparator<WeightedObject<W, T>> {

    /**
     * <p>The comparator used to compare instances of W.</p> 
     */
    private Comparator<W> weightComparator;

    /**
     * <p>Creates a WeightedObjectComparator that uses a given comparator for the
     * object weights, or returns null if no comparator is given.</p>
     * 
     * @param weightComparator
     * @return
     */
    public static <W extends Comparable<W>, T> WeightedObjectComparator<W, T> create(
            Comparator<W> weightComparator) {

        // A null comparator is passed on as null so that Collections.sort falls back to natural
        // ordering.
        if (weightComparator == null) {
            return null;
        }

        return new WeightedObjectComparator<W, T>(weightComparator);
    }

    public WeightedObjectComparator(Comparator<W> weightComparator) {
        super();

        setWeightComparator(weightComparator);
    }

    /**
     * <p>Compares two objects based on weight using standard compare protocol.</p>
     * 
     * @param o1
     * @param o2
     * @return
     */
    @Override
    public int compare(WeightedObject<W, T> o1, WeightedObject<W, T> o2) {
        // Only the weights are compared; the wrapped objects never affect the order, and equal
        // weights give 0. Needs a non-null weight comparator, which only create() checks for.
        return getWeightComparator().compare(o1.getWeight(), o2.getWeight());
    }

    /**
     * @return the weightComparator
     */
    public Comparator<? super W> getWeightComparator() {
        return weightComparator;
    }

    /**
     * <p>Sets the weightComparator property to weightComparator.</p>
     * 
     * @param weightComparator the weightComparator to set
     */
    protected void setWeightComparator(Comparator<W> weightComparator) {
        this.weightComparator = weightComparator;
    }
}
