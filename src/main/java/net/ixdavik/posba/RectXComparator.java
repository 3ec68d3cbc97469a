package net.ixdavik.posba;

import java.util.Comparator;

import org.opencv.core.Rect;

/**
 * Compares by the left edge x only. Elements must be Rect or the cast throws ClassCastException.
 */
public final class RectXComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return kotlin.comparisons.ComparisonsKt.compareValues((Comparable) Integer.valueOf(((Rect) first).x), (Comparable) Integer.valueOf(((Rect) second).x));
    }
}
