package pl.valsavio.mojlicznik.utils.views;

/**
 * Called by ValsavioChart when a horizontal swipe over the chart ends. The direction is the
 * finger's, so a swipe from left to right moves back in time.
 */
public interface ValsavioChartSwipeListener {
    /**
     * Called when the finger moved from the chart's left side toward its right, ending the swipe.
     */
    void swipedFromLeftToRight();

    /**
     * Called when the finger moved from right to left.
     */
    void swipedFromRightToLeft();
}
