/*
 * Single-field reply whose text Gson fills from the JSON "text".
 */
package pl.valsavio.mojlicznik.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PpeMessageResponse {

  @Expose @SerializedName("text") public String text;
}
