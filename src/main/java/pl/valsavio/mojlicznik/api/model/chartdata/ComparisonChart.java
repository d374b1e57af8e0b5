/*
 * Holds one point of a comparison series as Gson reads it: the "tm" string and the "val" number,
 * each with a plain getter and setter.
 */
package pl.valsavio.mojlicznik.api.model.chartdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ComparisonChart {
    @Expose
    @SerializedName("tm")
    private String tm;
    @Expose
    @SerializedName("val")
    private double val;

    public String getTm() {
        return tm;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }

    public double getVal() {
        return val;
    }

    public void setVal(double val) {
        this.val = val;
    }

}
