package pl.valsavio.mojlicznik.api.model.chartdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A tariff the simulator can compare; "zones" is the number of its zones, not a list, and
 * zoneLabels holds one label per zone.
 */
public class Tariff {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("zones")
    private int zones;
    /**
     * Preset to an empty list, so a tariff without zoneLabels in the JSON still gives a list, not
     * null.
     */
    @Expose
    @SerializedName("zoneLabels")
    public List<ZoneLabel> zoneLabels = new ArrayList<ZoneLabel>();

    public String getName() {
        return name;
    }

    public int getZones() {
        return zones;
    }
}
