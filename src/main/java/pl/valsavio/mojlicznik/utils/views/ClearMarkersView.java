package pl.valsavio.mojlicznik.utils.views;

/**
 * Carries no data; the type alone signals listeners to empty the markers view's snap lists
 * before the chart posts them again.
 */
public class ClearMarkersView {

    /**
     * Nothing to set; since no instance carries state, any instance can be posted.
     */
    public ClearMarkersView() {
    }
}
