/*
 * Wraps the Retrofit endpoints for reading thermostat data, changing a setpoint and refreshing the
 * OAuth token, and saves each refreshed token to a file that loadAccessToken reads back.
 * getThermostatsData and setThermPoint first compare the token's expiry with the clock. If it has
 * passed, they call refreshAccessToken and send the real request from its callback; otherwise they
 * send it at once. Results arrive asynchronously through the callback field, which each of those
 * two public calls overwrites, so the most recently supplied callback receives the outcome. The
 * Call fields keep the latest request of each kind so cancelPendingCalls can stop them.
 */
package com.garmeto.garmeto.netatmo_old;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.garmeto.garmeto.netatmo_old.models.ApiResponse;
import com.garmeto.garmeto.netatmo_old.models.StatusResponse;
import com.garmeto.garmeto.netatmo_old.models.auth.AccessToken;
import com.garmeto.garmeto.netatmo_old.models.auth.RefreshTokenRequest;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NetatmoClient {

    /**
     * Read when a request completes, not when it starts, so if a second request starts before the
     * first finishes, both results go to the second caller's callback.
     */
    public NetatmoCallback callback = null;

    Context context;
    /**
     * Each holds the latest call of its kind and is replaced on every new request; only these
     * calls can be reached by cancelPendingCalls.
     */
    Call<ApiResponse> thermostatsCall = null;
    Call<AccessToken> refreshCall = null;
    Call<AccessToken> tokenCall = null;
    Call<StatusResponse> setThermPointCall = null;

    public NetatmoClient(Context context){
        this.context = context;
    }

    /**
     * Retrofit reports a cancelled enqueued call through onFailure, so a cancelled request still
     * ends with a null result on the stored callback.
     */
    public void cancelPendingCalls() {
        if (thermostatsCall != null) {
            thermostatsCall.cancel();
        }
        if (refreshCall != null) {
            refreshCall.cancel();
        }
        if (tokenCall != null) {
            tokenCall.cancel();
        }
        if (setThermPointCall != null) {
            setThermPointCall.cancel();
        }
    }

    /**
     * Requests the thermostats data, refreshing the access token first if it has expired.
     */
    public void getThermostatsData(final AccessToken accessToken, NetatmoCallback netatmoCallback){
        this.callback = netatmoCallback;

        // getExpiresIn holds an absolute time in epoch milliseconds, as written by
        // refreshAccessToken. Because the test is >=, an expiry of 5,000 with a clock of 5,000
        // already counts as expired.
        if (System.currentTimeMillis() >= accessToken.getExpiresIn()) {
            Log.d("NetatmoClient", "getThermostatsData refreshing token as System.currentTimeMillis(): " + System.currentTimeMillis() + " is more than accessToken.getExpiresIn(): " + accessToken.getExpiresIn());
            // Only onAccessToken has a body, because refreshAccessToken reports through no other
            // method.
            refreshAccessToken(accessToken, new NetatmoCallback() {
                    @Override
                    public void onAccessToken(AccessToken refreshedAccessToken) {
                        if (refreshedAccessToken != null) {
                            requestThermostatsData(refreshedAccessToken);
                        } else {
                            // A failed refresh reaches the caller as a null data result, the same
                            // as a failed request.
                            callback.onThermostatsData(null);
                        }
                    }
                    @Override
                    public void onThermostatsData(ApiResponse apiResponse) {}
                    @Override
                    public void onSetThermPoint(StatusResponse statusResponse) {}
                });
        } else {
                requestThermostatsData(accessToken);
        }
    }

    private void requestThermostatsData(AccessToken accessToken) {
        // create builds a new proxy on each call, but every proxy shares the single Retrofit
        // instance and its http client.
        NetatmoApi netatmoApi = NetatmoApiClient.getRetrofit().create(NetatmoApi.class);
        thermostatsCall = netatmoApi.getThermostatsData(accessToken.getAccessToken());
        thermostatsCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                Log.d("NetatmoClient", "getThermostatsData response: " + response.message());
                // Retrofit leaves the body null for non-2xx responses, so an HTTP error reaches
                // the callback as null, just like a network failure in onFailure.
                ApiResponse thermostatsData = response.body();
                callback.onThermostatsData(thermostatsData);
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.d("NetatmoClient", "Failed to getthermostatsdata with error: " + t.getLocalizedMessage());
                callback.onThermostatsData(null);
            }
        });
    }

    /**
     * setpoint_endtime and setpoint_temp may be null, and which of them are null decides the
     * endpoint variant. The token check and refresh follow the same path as in getThermostatsData.
     */
    public void setThermPoint(final AccessToken accessToken, final String device_id, final String module_id, final String setpoint_mode, final Long setpoint_endtime, final Double setpoint_temp, NetatmoCallback netatmoCallback){
        this.callback = netatmoCallback;

        if (System.currentTimeMillis() >= accessToken.getExpiresIn()) {
            Log.d("NetatmoClient", "setThermPoint refreshing token as System.currentTimeMillis(): " + System.currentTimeMillis() + " is more than accessToken.getExpiresIn(): " + accessToken.getExpiresIn());
            refreshAccessToken(accessToken, new NetatmoCallback() {
                @Override
                public void onAccessToken(AccessToken refreshedAccessToken) {
                    if (refreshedAccessToken != null) {
                        sendSetThermPoint(refreshedAccessToken, device_id, module_id, setpoint_mode, setpoint_endtime, setpoint_temp);
                    } else {
                        callback.onSetThermPoint(null);
                    }
                }
                @Override
                public void onThermostatsData(ApiResponse apiResponse) {}
                @Override
                public void onSetThermPoint(StatusResponse statusResponse) {}
            });
        } else {
            sendSetThermPoint(accessToken, device_id, module_id, setpoint_mode, setpoint_endtime, setpoint_temp);
        }
    }

    private void sendSetThermPoint(AccessToken accessToken, String device_id, String module_id, String setpoint_mode, Long setpoint_endtime, Double setpoint_temp) {
        NetatmoApi netatmoApi = NetatmoApiClient.getRetrofit().create(NetatmoApi.class);
        setThermPointCall = null;

        // If both are null, only the mode is sent. A temperature without an end time uses
        // setThermPoint. A non-null end time uses the variant that also sends the temperature.
        if (setpoint_endtime == null  && setpoint_temp == null) {
            Log.d("NetatmoClient", "sendThermPointRequest: " + device_id + ", " + module_id + ", " + setpoint_mode + ".");
            setThermPointCall = netatmoApi.setThermPointMode(accessToken.getAccessToken(), device_id, module_id, setpoint_mode);
        } else if (setpoint_endtime == null){
            Log.d("NetatmoClient", "sendThermPointRequest: " + device_id + ", " + module_id + ", " + setpoint_mode + ", " + setpoint_temp + ".");
            setThermPointCall  = netatmoApi.setThermPoint(accessToken.getAccessToken(), device_id, module_id, setpoint_mode, setpoint_temp);
        } else {
            Log.d("NetatmoClient", "sendThermPointRequest with endtime: " + device_id + ", " + module_id + ", " + setpoint_mode + ", " + setpoint_endtime + ", " + setpoint_temp + ".");
            setThermPointCall = netatmoApi.setThermPointWithEndtime(accessToken.getAccessToken(), device_id, module_id, setpoint_mode, setpoint_endtime, setpoint_temp);
        }

        setThermPointCall.enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                Log.d("NetatmoClient", "setThermPoint response: " + response.message());
                StatusResponse statusResponse = response.body();
                if (statusResponse != null) {
                    // Only a status of ok, in any letter case, counts as success; any other
                    // status, or an empty body, gives the callback null.
                    if (statusResponse.getStatus().equalsIgnoreCase("ok")) {
                        callback.onSetThermPoint(statusResponse);
                    } else {
                        callback.onSetThermPoint(null);
                    }
                } else {
                    callback.onSetThermPoint(null);
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                Log.d("NetatmoClient", "Failed to setThermPoint with error: " + t.getLocalizedMessage());
                callback.onSetThermPoint(null);
            }
        });
    }

    /**
     * Reads the file path stored under NetatmoTokenFilePath, the key that refreshAccessToken hands
     * to GeneralUtils.writeFile, and rebuilds the AccessToken from the JSON in that file. Returns
     * null if reading or parsing fails.
     */
    public AccessToken loadAccessToken() {
        String netatmoTokenFilePath = GeneralUtils.getString("NetatmoTokenFilePath", "");
        if (netatmoTokenFilePath != "") {
            try (BufferedReader fileReader = new BufferedReader(new FileReader(netatmoTokenFilePath))) {
                StringBuilder stringBuilder = new StringBuilder();
                String fileLine;
                // readLine strips line endings, and the lines are joined without separators.
                while( (fileLine = fileReader.readLine()) != null ) {
                    stringBuilder.append(fileLine);
                }

                // Parsing into a JSONObject first means a malformed file ends in a JSONException
                // and a null return before Gson sees it.
                JSONObject jsonAccessToken = new JSONObject(stringBuilder.toString());
                Log.d("NetatmoClient", "Get AccessToken from local storage");
                return new Gson().fromJson(jsonAccessToken.toString(), AccessToken.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }  catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Requests a new access token with the refresh token and saves it to the token file.
     */
    public void refreshAccessToken(AccessToken accessToken, NetatmoCallback netatmoCallback){
        Log.d("NetatmoClient", "Refreshing accessToken");
        NetatmoApi netatmoApi = NetatmoApiClient.getRetrofit().create(NetatmoApi.class);
        // Only the refresh token comes from the old token; RefreshTokenRequest supplies the client
        // id, client secret and grant type.
        String refreshToken = accessToken.getRefreshToken();
        final RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(refreshToken);

        refreshCall = netatmoApi.requestAccessToken(
                refreshTokenRequest.getClientId(),
                refreshTokenRequest.getClientSecret(),
                refreshTokenRequest.getGrantType(),
                refreshTokenRequest.getRefreshToken());
        refreshCall.enqueue(new Callback<AccessToken>() {
                    @Override
                    public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                        // A non-2xx response has a null body and is reported as a null token, and
                        // nothing is written to the file.
                        AccessToken refreshedToken = response.body();
                        if (refreshedToken == null) {
                            netatmoCallback.onAccessToken(null);
                            return;
                        }
                        // The server sends seconds. They are turned into ms and the current time in
                        // ms is added to make the expiry absolute before saving, so loaded tokens
                        // compare directly with the clock.
                        refreshedToken.setExpiresIn(refreshedToken.getExpiresIn() * 1000 + System.currentTimeMillis());
                        // response.body() returns the same object that was just adjusted, so the
                        // saved JSON holds the absolute expiry: with expires_in 10800 and a clock
                        // of T ms, the saved value is T + 10,800,000.
                        String accessTokenSerialized = new Gson().toJson(response.body(), AccessToken.class);

                        Log.d("NetatmoClient", "refreshedToken to save");
                        // The token is written as NetatmoToken.txt in the app's internal files
                        // directory; loadAccessToken later finds it through the stored path.
                        GeneralUtils.writeFile("NetatmoTokenFilePath", context.getFilesDir(), "NetatmoToken.txt", accessTokenSerialized);

                        // The caller gets the token with its absolute expiry, so the expiry test
                        // in getThermostatsData and setThermPoint works on it directly.
                        netatmoCallback.onAccessToken(refreshedToken);
                    }
                    @Override
                    public void onFailure(Call<AccessToken> call, Throwable t) {
                        Log.d("NetatmoClient", "Failed to refresh token with error: " + t.getLocalizedMessage());
                        netatmoCallback.onAccessToken(null);
                    }
                });
    }
}
