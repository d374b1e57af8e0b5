/*
 * Sends every HTTP call of the app through one shared asynchronous client, configured at class
 * load with timeouts, retries and a TLS trust store built from the embedded certificate. Callers
 * pass either an endpoint name, which is resolved under the /apihelper/ path of Urls.BASE_URL, or
 * a full address used as given. Replies arrive on the handler the caller supplies. One Gson
 * instance, also built at class load, is shared for mapping replies onto the @Expose-annotated
 * model classes.
 */
package pl.valsavio.mojlicznik.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ValsavioRestClient {

  private static final Gson gson;

  static {
    gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
  }

  public static Gson getGson() {
    return gson;
  }

  public static boolean loadingNewChart = false;
  /**
   * All callers share this client, so its settings and cancelAll affect every request. Static
   * initializers run in textual order, so this field is assigned before the block below configures
   * it.
   */
  static AsyncHttpClient client = new AsyncHttpClient();

  static {
    client.setTimeout(30000);
    // In this library the pair means up to 7 retries with a 1500 ms pause between them, on top of
    // the 30-second timeout set just above.
    client.setMaxRetriesAndTimeout(7, 1500);
    setCert(client);
  }

  /**
   * Turns the PEM text into a KeyStore through the library helper and installs an SSLSocketFactory
   * that uses that KeyStore as its trust store.
   */
  private static void setCert(AsyncHttpClient client) {
    String caCert =
        "-----BEGIN CERTIFICATE-----\n"
            + "MIIGnjCCBYagAwIBAgIQS2V0ehpwyoBSJMsIMff5RzANBgkqhkiG9w0BAQsFADCB\n"
            + "izELMAkGA1UEBhMCUEwxIjAgBgNVBAoTGVVuaXpldG8gVGVjaG5vbG9naWVzIFMu\n"
            + "QS4xJzAlBgNVBAsTHkNlcnR1bSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEvMC0G\n"
            + "A1UEAxMmQ2VydHVtIE9yZ2FuaXphdGlvbiBWYWxpZGF0aW9uIENBIFNIQTIwHhcN\n"
            + "MTUwNDI3MTExODA1WhcNMTgwNDI2MDgxNzAxWjCBtDELMAkGA1UEBhMCUEwxGzAZ\n"
            + "BgNVBAoMEkVuZXJnYS1PcGVyYXRvciBTQTEbMBkGA1UECwwSRW5lcmdhLU9wZXJh\n"
            + "dG9yIFNBMQ8wDQYDVQQHDAZHZGFuc2sxEjAQBgNVBAgMCXBvbW9yc2tpZTEdMBsG\n"
            + "A1UEAwwUKi5lbmVyZ2Etb3BlcmF0b3IucGwxJzAlBgkqhkiG9w0BCQEWGGFkbWlu\n"
            + "QGVuZXJnYS1vcGVyYXRvci5wbDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoC\n"
            + "ggEBANFAZPd7FhBxhf7yhf4erwArW/sjS7VdXHojYOAGwMPzSACKbzQKv0H2fnuf\n"
            + "xzE4a/8ZC69LhH2ZLcetvr6o95V6aqMi1fy3+jWjCRWVJjVIW3vBcikYeJWPK3at\n"
            + "DXqiEj2EBRJcqaZdgIvp0Lp6SD1htvqoK3TA2fjukWUv3/w+ZiEdDy7h8MIAYIVM\n"
            + "d3LKuwGHMHhXyUsPvQqkqIohD3jNPEVdfl9CY/UKhBpF+ZE+bl9fmhwEyV9DppXJ\n"
            + "U7oRJxMDAED+YSvaWNX4JuzvC/7r3K9Ej5ukYmmqhmhCdw/mB1SzfcL3VN0Glv+o\n"
            + "+MWRNiJK+tFGLg1RzKng2C6ZlakCAwEAAaOCAtEwggLNMAwGA1UdEwEB/wQCMAAw\n"
            + "HwYDVR0jBBgwFoAU7u3oVGATCzWDoPprekY69z4wu2YwHQYDVR0OBBYEFMjvmG1m\n"
            + "Yrtj0Mj0VeFtzfSYQSE0MB0GA1UdEgQWMBSBEm92Y2FzaGEyQGNlcnR1bS5wbDAO\n"
            + "BgNVHQ8BAf8EBAMCBaAwcQYIKwYBBQUHAQEEZTBjMCsGCCsGAQUFBzABhh9odHRw\n"
            + "Oi8vb3ZjYXNoYTIub2NzcC1jZXJ0dW0uY29tMDQGCCsGAQUFBzAChihodHRwOi8v\n"
            + "cmVwb3NpdG9yeS5jZXJ0dW0ucGwvb3ZjYXNoYTIuY2VyMIIBPgYDVR0gBIIBNTCC\n"
            + "ATEwggEtBgsqhGgBhvZ3AgUBAjCCARwwJQYIKwYBBQUHAgEWGWh0dHBzOi8vd3d3\n"
            + "LmNlcnR1bS5wbC9DUFMwgfIGCCsGAQUFBwICMIHlMCAWGVVuaXpldG8gVGVjaG5v\n"
            + "bG9naWVzIFMuQS4wAwIBAhqBwFVzYWdlIG9mIHRoaXMgY2VydGlmaWNhdGUgaXMg\n"
            + "c3RyaWN0bHkgc3ViamVjdGVkIHRvIHRoZSBDRVJUVU0gQ2VydGlmaWNhdGlvbiBQ\n"
            + "cmFjdGljZSBTdGF0ZW1lbnQgKENQUykgaW5jb3Jwb3JhdGVkIGJ5IHJlZmVyZW5j\n"
            + "ZSBoZXJlaW4gYW5kIGluIHRoZSByZXBvc2l0b3J5IGF0IGh0dHBzOi8vd3d3LmNl\n"
            + "cnR1bS5wbC9yZXBvc2l0b3J5LjAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUH\n"
            + "AwIwEQYJYIZIAYb4QgEBBAQDAgbAMDIGA1UdHwQrMCkwJ6AloCOGIWh0dHA6Ly9j\n"
            + "cmwuY2VydHVtLnBsL292Y2FzaGEyLmNybDAzBgNVHREELDAqghQqLmVuZXJnYS1v\n"
            + "cGVyYXRvci5wbIISZW5lcmdhLW9wZXJhdG9yLnBsMA0GCSqGSIb3DQEBCwUAA4IB\n"
            + "AQBodJ9jraZNCGzAdxA6rbVgP5ABRFpDKXsEpdwA9WZaphexOQy7jTHgH4iRBNOw\n"
            + "D3Ruvq7wxK5Q2ACeKYgRPcpbEaTxDWOxAKA+5plInwENcrTxqlhLT7aDdPZNu2Ca\n"
            + "TfI7Q2bdGt52kqk29RW/0k47cTVBWOcF/V+qxCJV6PTf0eej62TgI7v+AW3tiTnf\n"
            + "FoyKzz4uuQ7vUjzjNBUMEKVe61lll9bD54fE3moMXHWtL/JrR1z8Oz6ACx+KzLJc\n"
            + "QnLuZ80QvtbOCzne1zSIHKB3lKFdw/wa5BA65wJ/fLmdYcxPRtwUBH1PTWXIBedE\n"
            + "MRFHjAE09e26A3rkMoUu9A5u\n"
            + "-----END CERTIFICATE-----";
    try {
      InputStream is = IOUtils.toInputStream(caCert, "UTF-8");
      KeyStore keystore = MySSLSocketFactory.getKeystoreOfCA(is);

      client.setSSLSocketFactory(new SSLSocketFactory(keystore));
    } catch (Throwable ignored) {
    }
  }

  public static void get(Context context, String url, RequestParams params,
      AsyncHttpResponseHandler responseHandler) {
    // Any url containing "http" anywhere is treated as absolute. Otherwise a name like "UserLogin"
    // becomes BASE_URL + "/apihelper/UserLogin".
    url = url.contains("http") ? url : getAbsoluteUrl(url);
    client.get(context, url, params, responseHandler);
  }

  /**
   * Sends data as a UTF-8 JSON body. Data must be non-null, because its toString() is called
   * before the request is built.
   */
  public static void post(Context context, String url, AsyncHttpResponseHandler responseHandler,
      JSONObject data) {
    String contentType = "application/json";

    StringEntity entity = new StringEntity(data.toString(), "utf-8");

    url = url.contains("http") ? url : getAbsoluteUrl(url);

    client.post(context, url, entity, contentType, responseHandler);
  }

  /**
   * Form-style variant in which the library encodes params as the request body, with the same
   * relative-or-absolute url rule as get.
   */
  public static void post(Context context, String url, RequestParams params,
      AsyncHttpResponseHandler responseHandler) {
    url = url.contains("http") ? url : getAbsoluteUrl(url);
    client.post(context, url, params, responseHandler);
  }

  /**
   * The name is inserted as is, without URL encoding, so it must already be a valid path segment.
   */
  private static String getAbsoluteUrl(String relativeUrl) {
    return String.format("%s/apihelper/%s", Urls.BASE_URL, relativeUrl);
  }

  /**
   * Cancels every pending request of the shared client, not only those of one Context, and passes
   * true so that running requests may be interrupted.
   */
  public static void cancelAll() {
    client.cancelAllRequests(true);
  }
}
