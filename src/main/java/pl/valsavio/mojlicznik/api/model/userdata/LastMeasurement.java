/*
 * Holds one entry of MeterPoint.lastMeasurements, filled by Gson and compared by value. equals and
 * hashCode use the same six fields through Commons Lang builders, so equal instances share a hash
 * code. This lets MeterPoint compare its lists of these entries element by element.
 */
package pl.valsavio.mojlicznik.api.model.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class LastMeasurement {


    @Expose
    @SerializedName("date")
    public String date;
    @Expose
    @SerializedName("zone")
    public String zone;
    @Expose
    @SerializedName("value")
    public double value;
    @Expose
    @SerializedName("unit")
    public String unit;
    @Expose
    @SerializedName("precision")
    public long precision;
    @Expose
    @SerializedName("digitsBeforeSep")
    public long digitsBeforeSep;

    @Override
    public String toString() {
        // Reflection prints every field with its value, so new fields show up without changes
        // here.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(date)
                .append(zone)
                .append(value)
                .append(unit)
                .append(precision)
                .append(digitsBeforeSep).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // The instanceof test also returns false for null and lets a subclass instance compare
        // equal.
        if (!(other instanceof LastMeasurement)) {
            return false;
        }
        LastMeasurement rhs = ((LastMeasurement) other);
        // EqualsBuilder compares doubles by their long bits, so two NaN values count as equal
        // while 0.0 and -0.0 do not.
        return new EqualsBuilder()
                .append(date, rhs.date)
                .append(zone, rhs.zone)
                .append(value, rhs.value)
                .append(unit, rhs.unit).append(precision, rhs.precision).append(digitsBeforeSep, rhs.digitsBeforeSep).isEquals();
    }
}
