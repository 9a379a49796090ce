package com.garmeto.garmeto.api;

import a.aa;
import a.ab;
import a.u;
import a.w;
import a.z;

import android.util.Log;

import java.io.IOException;

public class ApiClient {
  /**
   * Media type string for JSON with a UTF-8 charset.
   */
  public static final u JSON_MEDIA_TYPE
    = u.a("application/json; charset=utf-8");
  private String  tag = "KnetikHttpClient";
  w client = new w();

  public String postEmpty(String url) throws IOException {
    z request = new z.a()
      .a(url)
      .b("Accept", "application/json")
      .a("POST", aa.a(null, new byte[0]))
      .b();
    ab  response = client.a(request).a() ;
    Log.v(tag, "Response Code: "+response.b());
    return   response.g().g();
  }

  /**
   * The key is sent unchanged as the Authorization value. Unlike getJsonWithAuth, no Accept header
   * is set.
   */
  public String getWithAuth(String url, String key) throws IOException {
    z request = new z.a()
      .a(url)
      .b("Authorization", key)
      .b();
    // try-with-resources closes the response when the block exits, even if reading throws.
    try (ab response = client.a(request).a()) {
      return response.g().g();
    }
  }

  public String getJsonWithAuth(String url, String key) throws IOException {
    z request = new z.a()
      .a(url)
      .b("Accept", "application/json")
      .b("Authorization", key)
      .b();
    ab  response = client.a(request).a() ;
    Log.v(tag, "Response Code: "+response.b());
    return response.g().g();
  }
}
