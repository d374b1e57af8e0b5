/*
 * Immutable pair of float values for a left and right bound along the x axis, read only through
 * its two getters.
 */
package pl.valsavio.mojlicznik.utils.views;

public class Ranges {
    private final float xRangeLeft;
    private final float xRangeRight;

    public Ranges(float xRangeLeft, float xRangeRight) {
        this.xRangeLeft = xRangeLeft;
        this.xRangeRight = xRangeRight;
    }

    public float getxRangeLeft() {
        return xRangeLeft;
    }

    public float getxRangeRight() {
        return xRangeRight;
    }
}
