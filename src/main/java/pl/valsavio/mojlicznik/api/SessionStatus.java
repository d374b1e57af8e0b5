/*
 * Gson-mapped session-status reply: a nested response holding the active flag, error and warning
 * of any JSON shape, a numeric status and a success flag.
 */
package pl.valsavio.mojlicznik.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionStatus {
  @Expose
  @SerializedName("response")
  public SessionStatusResponse response;
  @Expose
  @SerializedName("error")
  public Object error;
  @Expose
  @SerializedName("warning")
  public Object warning;
  @Expose
  @SerializedName("status")
  public int status;
  @Expose
  @SerializedName("success")
  public boolean success;
}
