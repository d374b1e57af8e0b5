package pl.valsavio.mojlicznik.api.model.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A meter point's link to an agreement point: only the code, matched against AgreementPoint.code.
 */
public class AgreementPoint_ {
    /**
     * Compared with AgreementPoint.code; null when the JSON has no code.
     */
    @Expose
    @SerializedName("code")
    public String code;
}
