package pl.valsavio.mojlicznik.api.model.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's meter points and agreement points; both lists stay empty when their key is absent.
 */
public class Response {
    /**
     * Preset so that a reply without this key still gives an empty list, not null.
     */
    @Expose
    @SerializedName("meterPoints")
    public List<MeterPoint> meterPoints = new ArrayList<MeterPoint>();
    @Expose
    @SerializedName("agreementPoints")
    public List<AgreementPoint> agreementPoints = new ArrayList<AgreementPoint>();
}
