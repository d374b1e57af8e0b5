package pl.valsavio.mojlicznik.utils.views;

/**
 * One drawn bar's snap positions for the markers view, posted by ValsavioChart for every zone it
 * draws. Each wrapper's value holds a pixel x, not a reading: leftSnap is the left handle's
 * position, rightSnap the right handle's and allSnap the one kept in the list of all positions.
 */
public class FillMarkerView {
    /**
     * Only the references are final. The wrappers are the chart's own objects, not copies.
     */
    public final ValsavioChart.Wrapper leftSnap;
    public final ValsavioChart.Wrapper rightSnap;
    public final ValsavioChart.Wrapper allSnap;

    public FillMarkerView(ValsavioChart.Wrapper leftSnap, ValsavioChart.Wrapper rightSnap, ValsavioChart.Wrapper allSnap) {
        this.leftSnap = leftSnap;
        this.rightSnap = rightSnap;
        this.allSnap = allSnap;
    }
}
