/*
 * Reply carrying the terms-of-service text in its one field.
 */
package pl.valsavio.mojlicznik.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TermsOfServiceResponse {
  @Expose @SerializedName("text") public String text;
}
