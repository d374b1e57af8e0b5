package pl.valsavio.mojlicznik.api.model.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An alert threshold of a meter point; type is "H" (hourly, day chart), "D" (daily, week and month
 * charts) or "M" (monthly, year chart).
 */
public class Alarm {
    @Expose
    @SerializedName("type")
    public String type;
    /**
     * A double, so fractional thresholds are kept; 0 when the JSON has no threshold.
     */
    @Expose
    @SerializedName("threshold")
    public double threshold;
}
