/*
 * Talks to the thermostat cloud over Volley: login posts the credentials, then openSession trades
 * the returned login token for a session token. That token is kept in one field, which every later
 * request reads when it builds its headers, so login must succeed before the device calls carry a
 * session. login reports through an ApiCallback, while the device calls hand the raw reply string
 * and the Volley errors straight to the caller's listeners to parse.
 */
package com.garmeto.garmeto.client;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.garmeto.garmeto.api.model2.LoginResponse;
import com.garmeto.garmeto.api.model2.SessionResponse;
import com.garmeto.garmeto.api.model2.StatusResponse;
import com.garmeto.garmeto.core.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley client for the Momit cloud. Logging in gives a login token, which is exchanged for a
 * session token; every later request carries the session token in the "sessionToken" header.
 * A reply body's "result" is 200 on success.
 */
public class MomitHttpClient {

    private static final String TAG = "MomitHttpClient";

    /**
     * Volley runs the queued requests off the main thread and delivers their listeners back on it.
     */
    private RequestQueue requestQueue;
    /**
     * Null until openSession succeeds; a later login replaces it.
     */
    private String sessionToken;

    public MomitHttpClient(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Logs in, then opens a session. The callback gets a StatusResponse holding the session data,
     * or the error.
     */
    public void login(String email, String password, final ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        send(Request.Method.POST, "/user/login", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LoginResponse loginResponse = new Gson().fromJson(response, LoginResponse.class);
                // Only result 200 goes on to open a session; any other code ends the chain here
                // with the server's error text.
                if (loginResponse.getResult().intValue() == 200) {
                    openSession(loginResponse.getData().getLoginToken(), callback);
                } else {
                    callback.onError("Login failed with error: " + loginResponse.getError());
                }
            }
        }, errorListener(callback));
    }

    private void openSession(String loginToken, final ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("loginToken", loginToken);
        send(Request.Method.POST, "/user/session", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                SessionResponse sessionResponse = new Gson().fromJson(response, SessionResponse.class);
                if (sessionResponse.getResult().intValue() == 200) {
                    // Stored before the callback fires, so any request the callback sends already
                    // carries the new session.
                    sessionToken = sessionResponse.getData().getSessionToken();
                    // The callback receives a StatusResponse rather than the SessionResponse,
                    // holding the same result, error and data; the caller casts the Object back to
                    // it.
                    StatusResponse statusResponse = new StatusResponse();
                    statusResponse.setResult(sessionResponse.getResult());
                    statusResponse.setError(sessionResponse.getError());
                    statusResponse.setData(sessionResponse.getData());
                    callback.onResponse(statusResponse);
                } else {
                    callback.onError("Session failed with error: " + sessionResponse.getError());
                }
            }
        }, errorListener(callback));
    }

    /**
     * The reply is a DevicesResponse.
     */
    public void getDevicesByUser(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Without params the request has no form body, and the reply string reaches the listener
        // unparsed.
        send(Request.Method.GET, "/user/devices", null, listener, errorListener);
    }

    /**
     * The reply is a TemperatureResponse.
     */
    public void getDevice(String deviceId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "/device/" + deviceId, null, listener, errorListener);
    }

    /**
     * The reply is a ResultResponse.
     */
    public void setTemperature(String deviceId, String setpoint, Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("setpoint", setpoint);
        // The setpoint goes as a text form field, so the caller chooses its format; the device id
        // is placed into the path as is.
        send(Request.Method.POST, "/device/" + deviceId + "/setpoint", params, listener, errorListener);
    }

    private Response.ErrorListener errorListener(final ApiCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns the Volley error into text, so network failures reach the
                // same onError as a non-200 result.
                callback.onError(String.valueOf(error));
            }
        };
    }

    /**
     * Queues a request; params, when given, go in a form body.
     */
    private void send(int method, String path, final Map<String, String> params,
                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Log.d(TAG, "Request: " + path);
        // The base URL and the path are joined directly, so every path passed in starts with a
        // slash.
        StringRequest request = new StringRequest(method, AppConfig.Momit.BASE_URL + path, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads these as the form body of a POST; null means no body is sent.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Built on each call, when the request is performed, so it uses whatever session
                // token is stored at that moment.
                Map<String, String> headers = new HashMap<>();
                if (sessionToken != null) {
                    headers.put("sessionToken", sessionToken);
                }
                return headers;
            }
        };
        requestQueue.add(request);
    }
}
