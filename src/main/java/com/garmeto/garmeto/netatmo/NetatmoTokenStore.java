/*
 * Sends Netatmo thermostat calls through one Volley queue, each wrapped by withAccessToken. That
 * wrapper either runs the call at once or first posts a refresh_token grant, stores the new tokens
 * through saveTokens and then runs the call. The subclass supplies token storage and client
 * credentials through the abstract members, so its getExpiresAt decides when a refresh happens.
 * Results and failures, including refresh and parse failures, reach the caller only through the
 * Volley listeners it passes.
 */
package com.garmeto.garmeto.netatmo;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garmeto.garmeto.core.AppConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley client for the Netatmo thermostat API. Subclasses keep the tokens; every request first
 * refreshes the access token when it has expired.
 */
public abstract class NetatmoTokenStore {

    private static final String TAG = "NetatmoTokenStore";

    /**
     * Built from the application context, so the queue keeps no reference to the caller's Context,
     * such as an Activity.
     */
    private RequestQueue mRequestQueue;

    public NetatmoTokenStore(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    protected abstract String getClientId();

    protected abstract String getClientSecret();

    public abstract String getRefreshToken();

    public abstract String getAccessToken();

    /**
     * Epoch time in ms after which the access token must be refreshed.
     */
    public abstract long getExpiresAt();

    /**
     * Called with the parsed refresh reply before the waiting request runs; expiresAt is compared
     * with System.currentTimeMillis, so it must be epoch ms.
     */
    public abstract void saveTokens(String refreshToken, String accessToken, long expiresAt);

    /**
     * GET /api/getthermostatsdata; the listener receives the raw JSON reply.
     */
    public void getThermostatsData(final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        withAccessToken(new Runnable() {
            @Override
            public void run() {
                // The URL is built inside run, so the access token read here is the one a refresh
                // has just saved.
                String url = Uri.parse(AppConfig.Netatmo.BASE_URL + "/api/getthermostatsdata").buildUpon()
                        .appendQueryParameter("access_token", getAccessToken())
                        .build().toString();
                // The raw string reply goes to listener unparsed; checking its status with
                // handleResponse is left to the caller.
                mRequestQueue.add(new StringRequest(Request.Method.GET, url, listener, errorListener));
            }
        }, errorListener);
    }

    /**
     * GET /api/setthermpoint. temp and endTime (epoch seconds) are sent only when not null.
     */
    public void changeSetpoint(final String deviceId, final String moduleId, final String temp, final String mode,
                               final String endTime, final Response.Listener<String> listener,
                               final Response.ErrorListener errorListener) {
        withAccessToken(new Runnable() {
            @Override
            public void run() {
                Uri.Builder builder = Uri.parse(AppConfig.Netatmo.BASE_URL + "/api/setthermpoint").buildUpon()
                        .appendQueryParameter("access_token", getAccessToken())
                        .appendQueryParameter("device_id", deviceId)
                        .appendQueryParameter("module_id", moduleId)
                        .appendQueryParameter("setpoint_mode", mode);
                // A null temp or endTime leaves its key out entirely; e.g. a mode with neither
                // gives four query parameters.
                if (temp != null) {
                    builder.appendQueryParameter("setpoint_temp", temp);
                }
                if (endTime != null) {
                    builder.appendQueryParameter("setpoint_endtime", endTime);
                }
                mRequestQueue.add(new StringRequest(Request.Method.GET, builder.build().toString(), listener, errorListener));
            }
        }, errorListener);
    }

    /**
     * True when the reply's status is "ok"; otherwise the reply is logged.
     */
    public boolean handleResponse(JSONObject response) {
        // optString yields an empty string for a missing status, so such a reply is a failure; the
        // match ignores case.
        if ("ok".equalsIgnoreCase(response.optString("status"))) {
            return true;
        }
        Log.w(TAG, "[handleResponse] request failed: " + response.toString());
        return false;
    }

    /**
     * Runs the request at once while the access token is valid; otherwise refreshes it first and
     * reports a failed refresh to errorListener.
     */
    private void withAccessToken(final Runnable request, final Response.ErrorListener errorListener) {
        // The token counts as valid only strictly before the expiry; e.g. an expiry of 0 always
        // forces a refresh.
        if (System.currentTimeMillis() < getExpiresAt()) {
            request.run();
            return;
        }
        Log.d(TAG, "Refreshing access token");
        // A network or HTTP error on the refresh goes straight to errorListener, and the waiting
        // request is dropped.
        mRequestQueue.add(new StringRequest(Request.Method.POST, AppConfig.Netatmo.BASE_URL + "/oauth2/token",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A missing expires_at makes Long.parseLong throw
                            // NumberFormatException, so nothing is saved and the request does not
                            // run.
                            HashMap<String, String> tokens = NetatmoJsonParser.parseTokens(new JSONObject(response));
                            saveTokens(tokens.get("refresh_token"), tokens.get("access_token"),
                                    Long.parseLong(tokens.get("expires_at")));
                        } catch (JSONException | NumberFormatException e) {
                            errorListener.onErrorResponse(new ParseError(e));
                            return;
                        }
                        // Runs only after saveTokens has stored the new tokens.
                        request.run();
                    }
                }, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley encodes these as the form body of the POST.
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", getClientId());
                params.put("client_secret", getClientSecret());
                params.put("grant_type", "refresh_token");
                params.put("refresh_token", getRefreshToken());
                return params;
            }
        });
    }
}
