/*
 * Pairs a label with an integer index read by Gson; toString returns the label alone, or null if
 * it was absent.
 */
package pl.valsavio.mojlicznik.api.model.chartdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ZoneLabel {
    @Expose
    @SerializedName("label")
    public String label;
    @Expose
    @SerializedName("index")
    public int index;

    @Override
    public String toString() {
        return label;
    }
}
