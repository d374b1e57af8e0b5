/*
 * Inner body of a session-status reply, holding only the active flag.
 */
package pl.valsavio.mojlicznik.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionStatusResponse {
  @Expose
  @SerializedName("active")
  public boolean active;
}
