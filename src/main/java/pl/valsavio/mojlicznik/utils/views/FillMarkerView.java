package pl.valsavio.mojlicznik.utils.views;

/**
 * One drawn bar's snap positions for the markers view, posted by ValsavioChart for every zone it
 * draws. Each wrapper's value holds a pixel x, not a reading: wrapper is the left handle's
 * position, wrapper1 the right handle's and wrapper2 the one kept in the list of all positions.
 */
public class FillMarkerView {
    public final ValsavioChart.Wrapper wrapper;
    public final ValsavioChart.Wrapper wrapper1;
    public final ValsavioChart.Wrapper wrapper2;

    public FillMarkerView(ValsavioChart.Wrapper wrapper, ValsavioChart.Wrapper wrapper1, ValsavioChart.Wrapper wrapper2) {
        this.wrapper = wrapper;
        this.wrapper1 = wrapper1;
        this.wrapper2 = wrapper2;
    }
}
