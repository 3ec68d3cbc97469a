package net.ixdavik.posba;

import java.util.Comparator;

import org.opencv.core.Rect;

/**
 * Compares by the left edge x only.
 */
public final class RectXComparator implements Comparator<Rect> {
    @Override
    public final int compare(Rect first, Rect second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(first.x, second.x);
    }
}
