/*
 * Message-list body: the messages plus a newest marker. A reply without a messages key keeps the
 * empty list.
 */
package pl.valsavio.mojlicznik.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Response {
  @Expose @SerializedName("messages") public List<Message> messages = new ArrayList<Message>();
  @Expose @SerializedName("newest") public String newest;
}
