package pl.valsavio.mojlicznik.api.model.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An energy register of a meter point, named by its OBIS code (see EnergyType).
 */
public class MeterObject {
    /**
     * Null when the JSON has no obis.
     */
    @Expose
    @SerializedName("obis")
    public String obis;
}
