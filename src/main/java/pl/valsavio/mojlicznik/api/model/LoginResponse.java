/*
 * Gson-mapped login reply in the same envelope shape, with the response, error and warning read as
 * plain strings.
 */
package pl.valsavio.mojlicznik.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse {
  @Expose @SerializedName("response") public String response;
  @Expose @SerializedName("error") public String error;
  @Expose @SerializedName("warning") public String warning;
  @Expose @SerializedName("status") public int status;
  @Expose @SerializedName("success") public boolean success;
}
