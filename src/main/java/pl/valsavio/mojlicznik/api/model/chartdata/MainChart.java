/*
 * Holds one entry of a chart series, filled by Gson through the annotated fields, and is the
 * element type of both mainChart and subChart in Response. Gson fills it through the no-argument
 * constructor. The two-argument constructor sets only tm and tarAvg, leaving zones empty and both
 * flags false.
 */
package pl.valsavio.mojlicznik.api.model.chartdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MainChart {
    @Expose
    @SerializedName("tm")
    private String tm;
    @Expose
    @SerializedName("tarAvg")
    private double tarAvg;
    @Expose
    @SerializedName("zones")
    private List<Double> zones = new ArrayList<Double>();
    @Expose
    @SerializedName("est")
    private boolean est;
    /**
     * Read from the JSON key "cplt", so the wire name differs from the Java name.
     */
    @Expose
    @SerializedName("cplt")
    private boolean complete;

    private List<Double> zonesCopy = new ArrayList<Double>();

    public MainChart() {
    }

    public MainChart(String tm, double tarAvg) {
        this.tm = tm;
        this.tarAvg = tarAvg;
    }

    public List<Double> getZonesCopy() {
        return zonesCopy;
    }

    public void setZonesCopy(List<Double> zonesCopy) {
        this.zonesCopy = zonesCopy;
    }

    public String getTm() {
        return tm;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }

    public double getTarAvg() {
        return tarAvg;
    }

    public void setTarAvg(double tarAvg) {
        this.tarAvg = tarAvg;
    }

    public List<Double> getZones() {
        return zones;
    }

    public void setZones(List<Double> zones) {
        this.zones = zones;
    }

    public boolean isEst() {
        return est;
    }

    public void setEst(boolean est) {
        this.est = est;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
