package pl.valsavio.mojlicznik.api.model.chartdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the chart call. response is null when the server sent only an error or a warning; the
 * two flags are set by the client before posting and are never read from JSON.
 */
public class ChartData {
    @Expose
    @SerializedName("response")
    private Response response;

    private boolean dateChanged;
    private boolean counterChanged;

    public ChartData() {
    }

    public Response getResponse() {
        return response;
    }

    public boolean isDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(boolean dateChanged) {
        this.dateChanged = dateChanged;
    }

    public boolean isCounterChanged() {
        return counterChanged;
    }

    public void setCounterChanged(boolean counterChanged) {
        this.counterChanged = counterChanged;
    }
}
