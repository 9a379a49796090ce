/*
 * Wraps one OkHttpClient to make blocking HTTP calls that return the response body as a string: an
 * empty POST, and two GETs that put the given key unchanged in the Authorization header, one of
 * which also asks for JSON. execute() runs on the calling thread, so Android callers must stay off
 * the main thread.
 */
package com.garmeto.garmeto.api;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.util.Log;

import java.io.IOException;

public class ApiClient {
  public static final MediaType JSON_MEDIA_TYPE
    = MediaType.parse("application/json; charset=utf-8");
  private String  tag = "KnetikHttpClient";
  OkHttpClient client = new OkHttpClient();

  public String postEmpty(String url) throws IOException {
    Request request = new Request.Builder()
      .url(url)
      .header("Accept", "application/json")
      .method("POST", RequestBody.create(null, new byte[0]))
      .build();
    Response  response = client.newCall(request).execute() ;
    Log.v(tag, "Response Code: "+response.code());
    // The status code is only logged, so an error response returns its body just as a success
    // does.
    return   response.body().string();
  }

  public String getWithAuth(String url, String key) throws IOException {
    Request request = new Request.Builder()
      .url(url)
      .header("Authorization", key)
      .build();
    // try-with-resources closes the response after its body has been read.
    try (Response response = client.newCall(request).execute()) {
      return response.body().string();
    }
  }

  public String getJsonWithAuth(String url, String key) throws IOException {
    Request request = new Request.Builder()
      .url(url)
      .header("Accept", "application/json")
      .header("Authorization", key)
      .build();
    Response  response = client.newCall(request).execute() ;
    Log.v(tag, "Response Code: "+response.code());
    return response.body().string();
  }
}
