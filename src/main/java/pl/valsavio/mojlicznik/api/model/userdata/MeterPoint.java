/*
 * Holds one meter point from the user data reply as Gson reads it, with nested lists of agreement
 * points, alarms, inactivities, last measurements and meter objects. equals and hashCode are
 * written out by hand over all sixteen fields, with a null check for each reference field. Any
 * change to the fields must be made in both methods so that equal points keep equal hash codes.
 */
package pl.valsavio.mojlicznik.api.model.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class MeterPoint {
    @Expose
    @SerializedName("agreementPoints")
    public List<AgreementPoint_> agreementPoints = new ArrayList<AgreementPoint_>();
    @Expose
    @SerializedName("alarms")
    public List<Alarm> alarms = new ArrayList<Alarm>();
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("dev")
    public String dev;
    @Expose
    @SerializedName("tariff")
    public String tariff;
    @Expose
    @SerializedName("mult")
    public double mult;
    @Expose
    @SerializedName("currentMult")
    public double currentMult;
    @Expose
    @SerializedName("voltageMult")
    public double voltageMult;
    /**
     * Has no initializer, so it is null rather than empty when the "inactivities" key is missing.
     * equals and hashCode treat that null as a value of its own.
     */
    @Expose
    @SerializedName("inactivities")
    public List<Inactivity> inactivities;
    @Expose
    @SerializedName("alarmsEnabled")
    public boolean alarmsEnabled;
    @Expose
    @SerializedName("lastMeasurementSrc")
    public String lastMeasurementSrc;
    @Expose
    @SerializedName("lastMeasurements")
    public List<LastMeasurement> lastMeasurements = new ArrayList<LastMeasurement>();
    @Expose
    @SerializedName("lastMeasurementMsg")
    public String lastMeasurementMsg;
    /**
     * Read from the JSON key "synch" although the field is named sync.
     */
    @Expose
    @SerializedName("synch")
    public boolean sync;
    @Expose
    @SerializedName("meterObjects")
    public List<MeterObject> meterObjects = new ArrayList<MeterObject>();


    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other)
            return true;
        // Comparing exact classes means a subclass instance never equals a plain MeterPoint,
        // unlike the instanceof test in LastMeasurement.
        if ((other == null) || (getClass() != other.getClass()))
            return false;
        final MeterPoint meterPoint = (MeterPoint) other;
        // Primitives are checked first, so a mismatch here returns before any list is walked.
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
        // doubleToLongBits values hashed below.
        if (Double.compare(meterPoint.mult, mult) != 0) return false;
        if (Double.compare(meterPoint.currentMult, currentMult) != 0)
            return false;
        if (Double.compare(meterPoint.voltageMult, voltageMult) != 0)
            return false;
        if (alarmsEnabled != meterPoint.alarmsEnabled) return false;
        if (sync != meterPoint.sync) return false;
        // Each reference field follows one pattern: when this side is non-null, compare with its
        // equals; otherwise require the other side to be null too.
        if (id != null ? !id.equals(meterPoint.id) : meterPoint.id != null) return false;
        if (name != null ? !name.equals(meterPoint.name) : meterPoint.name != null)
            return false;
        if (dev != null ? !dev.equals(meterPoint.dev) : meterPoint.dev != null)
            return false;
        if (tariff != null ? !tariff.equals(meterPoint.tariff) : meterPoint.tariff != null)
            return false;
        // List.equals checks size and then compares elements pairwise in order, so the same items
        // in a different order make the points unequal.
        if (agreementPoints != null ? !agreementPoints.equals(meterPoint.agreementPoints) : meterPoint.agreementPoints != null)
            return false;
        if (inactivities != null ? !inactivities.equals(meterPoint.inactivities) : meterPoint.inactivities != null)
            return false;
        if (alarms != null ? !alarms.equals(meterPoint.alarms) : meterPoint.alarms != null)
            return false;
        if (lastMeasurementSrc != null ? !lastMeasurementSrc.equals(meterPoint.lastMeasurementSrc) : meterPoint.lastMeasurementSrc != null)
            return false;
        if (lastMeasurements != null ? !lastMeasurements.equals(meterPoint.lastMeasurements) : meterPoint.lastMeasurements != null)
            return false;
        if (lastMeasurementMsg != null ? !lastMeasurementMsg.equals(meterPoint.lastMeasurementMsg) : meterPoint.lastMeasurementMsg != null)
            return false;
        // Negating the usual mismatch test returns true exactly when meterObjects match, since
        // every earlier field has already matched.
        return !(meterObjects != null ? !meterObjects.equals(meterPoint.meterObjects) : meterPoint.meterObjects != null);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Starts from id's hash, or 0 for null. For each further field it multiplies the running
        // result by 31 and adds that field's hash, so field order changes the result.
        result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (dev != null ? dev.hashCode() : 0);
        result = 31 * result + (tariff != null ? tariff.hashCode() : 0);
        // Folds the 64-bit pattern into 32 bits by XOR of its halves. For mult 1.0 the bits are
        // 0x3FF0000000000000, the XOR gives 0x3FF000003FF00000, and the int cast keeps 0x3FF00000,
        // which is 1072693248.
        temp = Double.doubleToLongBits(mult);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(currentMult);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(voltageMult);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (agreementPoints != null ? agreementPoints.hashCode() : 0);
        result = 31 * result + (inactivities != null ? inactivities.hashCode() : 0);
        result = 31 * result + (alarmsEnabled ? 1 : 0);
        result = 31 * result + (alarms != null ? alarms.hashCode() : 0);
        result = 31 * result + (lastMeasurementSrc != null ? lastMeasurementSrc.hashCode() : 0);
        result = 31 * result + (lastMeasurements != null ? lastMeasurements.hashCode() : 0);
        result = 31 * result + (lastMeasurementMsg != null ? lastMeasurementMsg.hashCode() : 0);
        result = 31 * result + (meterObjects != null ? meterObjects.hashCode() : 0);
        result = 31 * result + (sync ? 1 : 0);
        return result;
    }
}
