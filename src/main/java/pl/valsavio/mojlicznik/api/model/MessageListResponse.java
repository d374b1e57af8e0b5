/*
 * Envelope of a message-list reply. Error and warning take whatever JSON arrives, and status here
 * is a long rather than an int.
 */
package pl.valsavio.mojlicznik.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageListResponse {
  @Expose @SerializedName("response") public Response response;
  @Expose @SerializedName("error") public Object error;
  @Expose @SerializedName("warning") public Object warning;
  @Expose @SerializedName("status") public long status;
  @Expose @SerializedName("success") public boolean success;
}
