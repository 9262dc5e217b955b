package com.torrotix.commons.util.weighted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Sort may be performed based on the weights of objects, where the object
 * weights are provided by {@link WeightFunction}s. In more detail, a list of n
 * objects o<sub>0</sub>, o<sub>1</sub>, o<sub>2</sub>, ..., o<sub>n</sub> is
 * sorted based on a function that computes w<sub>0</sub>, w<sub>1</sub>,
 * w<sub>2</sub>, ..., w<sub>n</sub>, where w<sub>k</sub> = f(o<sub>k</sub>).
 * The values, w<sub>k</sub>, are called weights of the object o<sub>k</sub>.
 * 
 * <p>
 * The weights, w<sub>k</sub>, must be of a comparable type. The comparator on
 * the weight type may be overridden.
 * </p>
 * 
 * <p>
 * Stability of the sort, that is, whether or not objects with the same weight
 * keep their original ordering, is determined by the underlying implementation
 * of Collections.sort. Classes that extend Weighted may change the stability.
 * </p>
 */
public class Weighted {

    // public constructor
    public Weighted() {
        super();
    }

    /**
     * <p>Applies the functor f to each element, o<sub>k</sub>, of list and 
     * sorts the elements according to the weight values. Objects with the same
     * weight, w, will appear earlier in the list if they are earlier in the
     * original list; however, this behavior can be changed by subclasses of 
     * Weighted, since the stability of the sort depends on the sort 
     * implementation. Stability of the current implementation is not
     * guaranteed since it depends on the underlying stability of the Java 
     * Collections.sort implementation.</p>
     * 
     * @param list
     * @param functor
     */
    public <W extends Comparable<W>, T> void sort(List<T> list, WeightFunction<W, T> functor) {
        sort(list, functor, null);
    }

    /**
     * <p>Applies functor f to each element, o<sub>k</sub>, of list and sorts
     * the elements according to the weight values. Objects with the same 
     * weight, w, will appear earlier in the list if they are earlier in the
     * original list; however, this behavior can be changed by subclasses of
     * Weighted, since the stability of the sort depends on the sort 
     * implementation. Stability of the current implementation is not 
     * guaranteed since it depends on the underlying stability of the Java 
     * Collections.sort implementation.</p>
     * 
     * @param list
     * @param functor
     * @param weightComparator
     */
    public <W extends Comparable<W>, T> void sort(List<T> list, WeightFunction<W, T> functor,
            Comparator<W> weightComparator) {

        // Empty and single-element lists are left untouched, and the weight function is not called
        // for them.
        if (list.size() > 1) {
            // Each weight is computed once per element up front, so the weight function runs n
            // times rather than on every comparison.
            List<WeightedObject<W, T>> weighted = weight(list, functor);

            // A null weightComparator yields a null comparator, and Collections.sort then uses the
            // natural ordering of the WeightedObject elements.
            Comparator<WeightedObject<W, T>> comparator = newWeightedObjectComparator(weightComparator);

            Collections.sort(weighted, comparator);

            // Results are written back into the caller's list in place, so the list must support
            // set; its size never changes.
            replaceElements(list, unweight(weighted));
        }

        return;
    }

    /**
     * <p>Replaces the elements of list1 with the elements of list2, in order
     * of iteration. Does not add or remove elements.</p>
     *  
     * @param list1
     * @param list2
     */
    protected <T> void replaceElements(List<? super T> list1, List<? extends T> list2) {
        ListIterator<? super T> i = list1.listIterator();
        Iterator<? extends T> j = list2.iterator();

        // Stops at the end of the shorter list; any further elements of list1 keep their old
        // values.
        while (i.hasNext() && j.hasNext()) {
            i.next();
            i.set(j.next());
        }
    }

    /**
     * <p>Tags an object by weighting the object using functor.</p>
     * @param o
     * @param f
     * @return
     */
    protected <W extends Comparable<W>, T> WeightedObject<W, T> weight(T o, WeightFunction<W, T> f) {
        return WeightedObject.weight(o, f);
    }

    /**
     * <p>Tags the objects in list with respect to functor.</p>
     * 
     * @param list
     * @param functor
     */
    protected <W extends Comparable<W>, T> List<WeightedObject<W, T>> weight(List<T> list,
            WeightFunction<W, T> functor) {

        // Sorting happens on this separate list, so the caller's list is unchanged until
        // replaceElements runs.
        List<WeightedObject<W, T>> result = new ArrayList<WeightedObject<W, T>>();

        for (T o : list) {
            result.add(weight(o, functor));
        }

        return result;
    }

    /**
     * <p>Returns a list which is the sequence of objects represented by 
     * weight.</p>
     * 
     * @param weight
     * @return
     */
    protected <W extends Comparable<W>, T> List<T> unweight(List<WeightedObject<W, T>> weight) {
        List<T> result = new ArrayList<T>();

        for (WeightedObject<W, T> w : weight) {
            result.add(w.getObject());
        }

        return result;
    }

    /**
     * <p>Returns a Comparator sensitive to WeightedObject with weights of
     * type W and objects of type T.</p>
     * @param weightComparator
     * @return
     */
    protected <W extends Comparable<W>, T> Comparator<WeightedObject<W, T>> newWeightedObjectComparator(
            Comparator<W> weightComparator) {
        return WeightedObjectComparator.create(weightComparator);
    }

}
