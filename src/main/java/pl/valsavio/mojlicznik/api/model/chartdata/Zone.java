package pl.valsavio.mojlicznik.api.model.chartdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tariff zone of the chart; index 0 to 2 picks the zone's colour. estimate and returned are not
 * in the JSON: they mark the extra legend entries the zone adapters add, which get index -1.
 */
public class Zone {
    @Expose
    @SerializedName("index")
    private int index;
    @Expose
    @SerializedName("label")
    private String label;

    /**
     * False after parsing; set only on the legend entries the zone adapters add.
     */
    public boolean estimate;
    public boolean returned;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
