/*
 * Top-level body of a chart-data reply, mapped by Gson onto the annotated fields and then read
 * through the getters. It bundles the meter object, meter point, zone and tariff lists with the
 * chart series: mainChart and subChart hold MainChart entries, and comparisonChart holds
 * ComparisonChart entries. Keys missing from the JSON keep their field initializers, so most list
 * getters return an empty list. Getters hand out the stored lists themselves.
 */
package pl.valsavio.mojlicznik.api.model.chartdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Response {
    /**
     * Field initializers run through the implicit no-argument constructor Gson uses, so this stays
     * an empty list when "meterObjects" is absent. An explicit JSON null still replaces it with
     * null.
     */
    @Expose
    @SerializedName("meterObjects")
    private List<MeterObject> meterObjects = new ArrayList<MeterObject>();
    @Expose
    @SerializedName("meterPoints")
    private List<MeterPoint> meterPoints = new ArrayList<MeterPoint>();
    @Expose
    @SerializedName("zones")
    private List<Zone> zones = new ArrayList<Zone>();
    @Expose
    @SerializedName("tariffs")
    private List<Tariff> tariffs = new ArrayList<Tariff>();
    @Expose
    @SerializedName("simulatedCost")
    private double simulatedCost;
    @Expose
    @SerializedName("meterObject")
    private String meterObject;
    @Expose
    @SerializedName("unit")
    private String unit;
    /**
     * Stays 0 when the key is absent, because Gson leaves unmatched primitive fields at their
     * default.
     */
    @Expose
    @SerializedName("precision")
    private int precision;
    @Expose
    @SerializedName("meterPoint")
    private String meterPoint;
    @Expose
    @SerializedName("tariffName")
    private String tariffName;
    @Expose
    @SerializedName("tz")
    private String tz;
    @Expose
    @SerializedName("mainChartDate")
    private String mainChartDate;
    @Expose
    @SerializedName("comparisonChartDate")
    private String comparisonChartDate;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("label1")
    private String label1;
    @Expose
    @SerializedName("label3")
    private String label3;
    /**
     * As with simulatedCost, a missing key leaves this at 0.0, and that looks the same as a zero
     * sent in the reply.
     */
    @Expose
    @SerializedName("alarmThreshold")
    private double alarmThreshold;
    @Expose
    @SerializedName("mainChart")
    private List<MainChart> mainChart = new ArrayList<MainChart>();
    /**
     * Unlike the other lists, this starts as null. getComparisonChart therefore returns null, not
     * an empty list, whenever the reply has no "comparisonChart" key, so callers must check before
     * iterating.
     */
    @Expose
    @SerializedName("comparisonChart")
    private List<ComparisonChart> comparisonChart = null;
    /**
     * Uses the same MainChart element type as mainChart, so entries in both series carry tm,
     * tarAvg, zones and the two flags.
     */
    @Expose
    @SerializedName("subChart")
    private List<MainChart> subChart = new ArrayList<MainChart>();

    public List<MeterObject> getMeterObjects() {
        return meterObjects;
    }

    public void setMeterObjects(List<MeterObject> meterObjects) {
        this.meterObjects = meterObjects;
    }

    public List<MeterPoint> getMeterPoints() {
        return meterPoints;
    }

    public void setMeterPoints(List<MeterPoint> meterPoints) {
        this.meterPoints = meterPoints;
    }

    public List<Zone> getZones() {
        return zones;
    }

    public void setZones(List<Zone> zones) {
        this.zones = zones;
    }

    public List<Tariff> getTariffs() {
        return tariffs;
    }

    public void setTariffs(List<Tariff> tariffs) {
        this.tariffs = tariffs;
    }

    public double getSimulatedCost() {
        return simulatedCost;
    }

    public void setSimulatedCost(double simulatedCost) {
        this.simulatedCost = simulatedCost;
    }

    public String getMeterObject() {
        return meterObject;
    }

    public void setMeterObject(String meterObject) {
        this.meterObject = meterObject;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getMeterPoint() {
        return meterPoint;
    }

    public void setMeterPoint(String meterPoint) {
        this.meterPoint = meterPoint;
    }

    public String getTariffName() {
        return tariffName;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public String getTz() {
        return tz;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public String getMainChartDate() {
        return mainChartDate;
    }

    public void setMainChartDate(String mainChartDate) {
        this.mainChartDate = mainChartDate;
    }

    public String getComparisonChartDate() {
        return comparisonChartDate;
    }

    public void setComparisonChartDate(String comparisonChartDate) {
        this.comparisonChartDate = comparisonChartDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel1() {
        return label1;
    }

    public void setLabel1(String label1) {
        this.label1 = label1;
    }

    public String getLabel3() {
        return label3;
    }

    public void setLabel3(String label3) {
        this.label3 = label3;
    }

    public double getAlarmThreshold() {
        return alarmThreshold;
    }

    public void setAlarmThreshold(double alarmThreshold) {
        this.alarmThreshold = alarmThreshold;
    }

    /**
     * Returns the stored list itself, so adding or removing entries changes this response in
     * place.
     */
    public List<MainChart> getMainChart() {
        return mainChart;
    }

    /**
     * Accepts any list, including null, and later getMainChart calls return it as is.
     */
    public void setMainChart(List<MainChart> mainChart) {
        this.mainChart = mainChart;
    }

    /**
     * May return null, as explained at the field.
     */
    public List<ComparisonChart> getComparisonChart() {
        return comparisonChart;
    }

    public void setComparisonChart(List<ComparisonChart> comparisonChart) {
        this.comparisonChart = comparisonChart;
    }

    public List<MainChart> getSubChart() {
        return subChart;
    }

    public void setSubChart(List<MainChart> subChart) {
        this.subChart = subChart;
    }
}
