/*
 * One message tied to a meter point, mapped from JSON by Gson and Serializable. Equality and
 * hashing use all four text fields, each compared null-safely.
 */
package pl.valsavio.mojlicznik.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Message implements Serializable {

  @Expose @SerializedName("date") public String date;
  @Expose @SerializedName("meterPoint") public String meterPoint;
  @Expose @SerializedName("type") public String type;
  @Expose @SerializedName("text") public String text;

  @Override public String toString() {
    return "Message{"
        + "date='"
        + date
        + '\''
        + ", meterPoint='"
        + meterPoint
        + '\''
        + ", type='"
        + type
        + '\''
        + ", text='"
        + text
        + '\''
        + '}';
  }

  /**
   * Two messages are equal when each of date, meterPoint, type and text is equal, or null on both
   * sides. Subclass instances never match because getClass is compared.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Message message = (Message) o;

    if (date != null ? !date.equals(message.date) : message.date != null) return false;
    if (meterPoint != null ? !meterPoint.equals(message.meterPoint) : message.meterPoint != null) {
      return false;
    }
    if (type != null ? !type.equals(message.type) : message.type != null) return false;
    return !(text != null ? !text.equals(message.text) : message.text != null);
  }

  @Override public int hashCode() {
    // Folds the four fields with multiplier 31, with null counting as 0. For example, if only text
    // "a" is set the result is 97, because "a".hashCode() is 97 and the zeros before it add
    // nothing.
    int result = date != null ? date.hashCode() : 0;
    result = 31 * result + (meterPoint != null ? meterPoint.hashCode() : 0);
    result = 31 * result + (type != null ? type.hashCode() : 0);
    result = 31 * result + (text != null ? text.hashCode() : 0);
    return result;
  }
}
