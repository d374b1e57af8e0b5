package pl.valsavio.mojlicznik.api.model.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the user data call; the app treats a non-empty error or warning as a failure.
 */
public class UserData {
    @Expose
    @SerializedName("response")
    public Response response;
    /**
     * A non-empty error or warning counts as a failure even when response is filled.
     */
    @Expose
    @SerializedName("error")
    public String error;
    @Expose
    @SerializedName("warning")
    public String warning;
}
