/*
 * Gson-mapped reply to an email change: a response text, error and warning strings, a numeric
 * status and a success flag.
 */
package pl.valsavio.mojlicznik.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmailChange {
  @Expose
  @SerializedName("response") public String response;
  // not sure if it is a string
  @Expose @SerializedName("error") public String error;
  @Expose @SerializedName("warning") public String warning;
  @Expose @SerializedName("status") public int status;
  @Expose @SerializedName("success") public boolean success;
}
