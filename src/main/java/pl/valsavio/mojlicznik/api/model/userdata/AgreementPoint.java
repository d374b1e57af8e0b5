package pl.valsavio.mojlicznik.api.model.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An agreement point (PPE) of the account; meter points refer to it by code through
 * AgreementPoint_. type is a key shown through the api_errors map.
 */
public class AgreementPoint {
    /**
     * The key that AgreementPoint_.code is matched against to link a meter point to this agreement
     * point.
     */
    @Expose
    @SerializedName("code")
    public String code;
    @Expose
    @SerializedName("address")
    public String address;
    @Expose
    @SerializedName("type")
    public String type;
    /**
     * Null when the JSON has no "dealer".
     */
    @Expose
    @SerializedName("dealer")
    public Dealer dealer;

    /**
     * Only the dealer's name is read from the JSON.
     */
    public static class Dealer {
        @Expose
        @SerializedName("name")
        public String name;
    }
}
