/*
 * Holds one inactivities entry of a MeterPoint as three raw JSON strings, start, stop and type,
 * kept unparsed in public fields.
 */
package pl.valsavio.mojlicznik.api.model.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Inactivity {
    @Expose
    @SerializedName("start")
    public String start;
    @Expose
    @SerializedName("stop")
    public String stop;
    @Expose
    @SerializedName("type")
    public String type;
}
