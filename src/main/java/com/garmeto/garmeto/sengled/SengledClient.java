/*
 * Talks to the Sengled cloud API to list and control devices, reporting outcomes through EventBus
 * events rather than return values. The constructor writes the hub's token to a local file, and
 * loadStoredAccessToken reads it back, both for the expiry checks here and for the header that
 * SengledRetrofit's interceptor adds. queryDevices and sendControlRequest each check the stored
 * expiry first: if it has passed they call refreshAccessToken, which saves the new token and then
 * reruns the original method, otherwise they enqueue the request at once. Constructing a client is
 * what puts the hub's token on file.
 */
package com.garmeto.garmeto.sengled;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.model.api.AccessToken;
import com.garmeto.garmeto.model.api.Device;
import com.garmeto.garmeto.model.api.DeviceList;
import com.garmeto.garmeto.model.api.DeviceRequest;
import com.garmeto.garmeto.model.api.MessageResponse;
import com.garmeto.garmeto.model.api.Property;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SengledClient {

    /**
     * Used for the files directory the token is written to, and handed to SengledRetrofit before
     * each request.
     */
    private Context context;

    public SengledClient(Context context) {
        this.context = context;
        // Runs on every construction, overwriting any token that refreshAccessToken saved under
        // the same key and file name with the hub's values.
        saveAccessToken();   // save to local file
    }

    private void saveAccessToken() {
        HubParams hubParams = GeneralUtils.getHubParams();

        // With no expiry in the hub parameters the stored expiry is 0, so a loaded token counts as
        // expired and is refreshed before any request; a non-numeric value throws
        // NumberFormatException here.
        Long expiryTime = 0L;
        if (hubParams.getSengledExpiryTime() != null) {
            expiryTime = Long.parseLong(hubParams.getSengledExpiryTime());
        }

        AccessToken accessToken = new AccessToken();
        accessToken.setAccessToken(hubParams.getSengledAccessToken());
        accessToken.setExpiresIn(expiryTime);
        accessToken.setRefreshToken(hubParams.getSengledRefreshToken());
        // The interceptor builds its header as tokenType + " " + accessToken, giving "Bearer
        // <token>".
        accessToken.setTokenType("Bearer");

        String savedAccessTokenJson = new Gson().toJson(accessToken, AccessToken.class);
        Log.d("SengledClient", "Access token to save");
        GeneralUtils.writeFile("SengledTokenFilePath", context.getFilesDir(), "SengledToken.txt", savedAccessTokenJson);
    }

    public static AccessToken loadStoredAccessToken() {
        String accessTokenPath = GeneralUtils.getString("SengledTokenFilePath", "");
        if (accessTokenPath != "") {
            StringBuilder text = new StringBuilder();
            JSONObject jsonObject = null;
            BufferedReader br = null;
            try {
                // Lines are joined without separators, which the saved JSON tolerates; a read or
                // JSON error is printed and the method falls through to return null.
                br = new BufferedReader(new FileReader(accessTokenPath));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                jsonObject = new JSONObject(text.toString());
                Log.d("SengledClient", "Get AccessToken from local storage");
                Gson gson = new Gson();
                // The text is parsed first as a JSONObject, whose toString is then handed to Gson
                // to build the AccessToken.
                return gson.fromJson(jsonObject.toString(), AccessToken.class);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("SengledClient", "Failed to retrieve sengled access token from accessTokenPath: " + accessTokenPath);
        }

        // Null leaves callers to send requests with no Authorization header.
        return null;
    }


    public void queryDevices() {
        // Records the context in SengledRetrofit; getRetrofit builds its instance only once, so
        // later calls reuse it.
        new SengledRetrofit(context);
        SengledService sengledService = SengledRetrofit.getRetrofit().create(SengledService.class);

        AccessToken accessToken = loadStoredAccessToken();

        // expiresIn holds an absolute epoch time in milliseconds, not a duration.
        // refreshAccessToken converts it. Without a stored token the request is sent without one,
        // and its error status posts the failure.
        if (accessToken != null && System.currentTimeMillis() >= accessToken.getExpiresIn()) {

            // On success this reruns queryDevices, which reloads the token from the file
            // refreshAccessToken has just written; its expiry now lies in the future, so the rerun
            // goes straight to the request.
            refreshAccessToken(accessToken, new TokenRefreshCallback() {
                @Override
                public void onTokenRefreshed(AccessToken accessFromCallback) {
                    // continue with delayed request
                    if (accessFromCallback != null) {
                        Log.d("SengledClient", "queryAll refresh token succeeded.  Do succeed stuff here!!!");
                        queryDevices();
                    } else {
                        Log.d("SengledClient", "queryAll failed to refresh token.  Do fail stuff here!!!");
                        // A null device list is the failure signal subscribers must check for.
                        EventBus.getDefault().post(new DevicesEvent(null));
                    }
                }
            });

        } else {

            Call<ResponseBody> deviceListCall = sengledService.queryAll();

            deviceListCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Status 200 and the five listed error codes each post a DevicesEvent, the
                    // errors with null; any other status, such as 500, falls to default and posts
                    // nothing.
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                                Gson gson = new Gson();
                                // string() consumes the body; an IOException here is only printed
                                // and posts no event, while malformed JSON posts null.
                                String responseJson = response.body().string();
                                DeviceList deviceList = gson.fromJson(responseJson, DeviceList.class);
                                Log.v("SengledClient", "Devices: " + responseJson);
                                EventBus.getDefault().post(new DevicesEvent(deviceList));
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JsonParseException e) {
                                Log.d("SengledClient", "Malformed json received from server instead of queryAll-response: " + e.getMessage());
                                EventBus.getDefault().post(new DevicesEvent(null));
                            }
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            Log.d("SengledClient", "Bad Request. The request is not properly formatted.");
                            EventBus.getDefault().post(new DevicesEvent(null));
                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            Log.d("SengledClient", "Forbidden, No valid access-token on request.");
                            EventBus.getDefault().post(new DevicesEvent(null));
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            Log.d("SengledClient", "Unauthorized. API authentication failed.");
                            EventBus.getDefault().post(new DevicesEvent(null));
                            break;
                        case HttpURLConnection.HTTP_BAD_METHOD:
                            Log.d("SengledClient", "A request was made of a resource using a request method not supported by that resource (e.g.,\u2028using PUT on a REST resource that only supports POST).");
                            EventBus.getDefault().post(new DevicesEvent(null));
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            Log.d("SengledClient", "The server has not found anything matching the Request-URI.");
                            EventBus.getDefault().post(new DevicesEvent(null));
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Log error here since request failed
                    Log.d("SengledClient", "Failed to query all with error: " + t.getLocalizedMessage());
                    // Reached when no response arrives, such as on a network error, and posts null
                    // like the error statuses.
                    EventBus.getDefault().post(new DevicesEvent(null));
                }
            });


        }
    }

    /**
     * Receives the refreshed token, or null for any non-200 status or network failure.
     */
    public interface TokenRefreshCallback {

        void onTokenRefreshed(AccessToken accessToken);
    }

    /**
     * tokenFromLocalStorage must be non-null, since its refresh token is read at once; the
     * exchange is an OAuth 2 refresh_token grant sent as form fields.
     */
    public void refreshAccessToken(AccessToken tokenFromLocalStorage, final TokenRefreshCallback callback) {
        Log.d("SengledClient", "Refreshing accessToken");
        Retrofit retrofit = SengledRetrofit.getRetrofit();
        SengledService sengledService = retrofit.create(SengledService.class);
        Call<AccessToken> call = sengledService.requestRefreshToken("YOUR_SENGLED_CLIENT_ID",
                "YOUR_SENGLED_CLIENT_SECRET", "refresh_token", tokenFromLocalStorage.getRefreshToken());

        call.enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                int statusCode = response.code();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    AccessToken responseBodyToken = response.body();

                    // add on the current system time in milliseconds to account for the difference in Epoch time and current time so we can just use System.currentTimeMillis to compare
                    Long expiryTime = responseBodyToken.getExpiresIn() == null ? 10800000L + System.currentTimeMillis() : responseBodyToken.getExpiresIn() + System.currentTimeMillis();
                    // When the server gives no expiry, three hours are assumed: at
                    // currentTimeMillis() T the stored expiry becomes T + 10800000.
                    responseBodyToken.setExpiresIn(expiryTime);
                    // Replaces whatever refresh token the response held with the stored one, so
                    // the next refresh reuses the same value.
                    responseBodyToken.setRefreshToken(tokenFromLocalStorage.getRefreshToken());
                    Log.d("SengledClient", "Refreshed json response: " + response.raw());
                    Log.d("SengledClient", "Refreshed access token to save");
                    Log.d("SengledClient", "Refreshed expiry time to save: " + responseBodyToken.getExpiresIn());
                    // response.body() is the same object updated above, so the saved JSON carries
                    // the absolute expiry and the kept refresh token.
                    String json = new Gson().toJson(response.body(), AccessToken.class);
                    Log.d("SengledClient", "refreshedToken to save");
                    // Saving comes before the callback so the rerun request and the interceptor
                    // read the new token from the file.
                    GeneralUtils.writeFile("SengledTokenFilePath", context.getFilesDir(), "SengledToken.txt", json);
                    callback.onTokenRefreshed(responseBodyToken);
                } else {
                    try {
                        Log.d("SengledClient", "Failed to refresh token with error: " + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Called even if reading the error body fails, so the waiting request still
                    // gets an answer.
                    callback.onTokenRefreshed(null);
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                Log.d("SengledClient", "Failed to refresh token with error: " + t.getLocalizedMessage());
                callback.onTokenRefreshed(null);
            }
        });
    }

    /**
     * propertyList must be non-null, as its toString() is logged first; the request object is
     * built before the token check and rebuilt if a refresh reruns this method.
     */
    public void sendControlRequest(Device device, List<Property> propertyList) {
        Log.d("SengledClient", "sendControlRequest propertyList: " + propertyList.toString());
        DeviceRequest deviceRequest = new DeviceRequest();
        deviceRequest.setDeviceId(device.getDeviceId());
        deviceRequest.setProduct(device.getProduct());
        deviceRequest.setPropertyList(propertyList);

        Log.d("SengledClient", "sendControlRequest: " + new Gson().toJson(deviceRequest, DeviceRequest.class));

        new SengledRetrofit(context);
        SengledService sengledService = SengledRetrofit.getRetrofit().create(SengledService.class);

        AccessToken accessToken = loadStoredAccessToken();

        // Without a stored token the request is sent without one, and its error status posts the
        // failure.
        if (accessToken != null && System.currentTimeMillis() >= accessToken.getExpiresIn()) {
            refreshAccessToken(accessToken, new TokenRefreshCallback() {
                @Override
                public void onTokenRefreshed(AccessToken accessToken) {
                    // continue with delayed request
                    if (accessToken != null) {
                        // Reruns with the same device and properties; the reload picks up the
                        // refreshed expiry, so it goes straight to the control call.
                        sendControlRequest(device, propertyList);
                    } else {
                        Log.d("SengledClient", "queryAll failed to refresh token.  Do fail stuff here!!!");
                        // Refresh failure posts null, distinct from the false posted when the
                        // control call itself fails.
                        EventBus.getDefault().post(new ControlResultEvent(null));
                    }
                }
            });
        } else {

            Call<ResponseBody> controlCall = sengledService.control(deviceRequest);

            controlCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        Gson gson = new Gson();
                        // Retrofit fills body() only for 2xx responses, so any successful response
                        // with a body posts true whatever its message says; other statuses are
                        // read from errorBody().
                        if (response.body() != null) {
                            MessageResponse messageResponse = gson.fromJson(response.body().string(), MessageResponse.class);
                            Log.d("SengledClient", "response.body() received: " + messageResponse.getMessage());
                            EventBus.getDefault().post(new ControlResultEvent(true));
                        } else {
                            MessageResponse messageResponse = gson.fromJson(response.errorBody().string(), MessageResponse.class);
                            // An empty error body parses to null.
                            Log.d("SengledClient", "response.errorBody() received: " + (messageResponse != null ? messageResponse.getMessage() : null));
                            EventBus.getDefault().post(new ControlResultEvent(false));
                        }
                    } catch (IOException | JsonParseException ex) {
                        ex.printStackTrace();
                        Log.d("SengledClient", "Update failed due to error: " + ex.getLocalizedMessage());
                        EventBus.getDefault().post(new ControlResultEvent(false));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d("SengledClient", "Failed to control device with error: " + t.getLocalizedMessage());
                    // A call that never got a response is reported as false, the same as a
                    // rejected one.
                    EventBus.getDefault().post(new ControlResultEvent(false));
                }
            });

        }
    }

    /**
     * A null device list marks failure: one of the listed error statuses, malformed JSON, no
     * response, or a failed token refresh.
     */
    public static class DevicesEvent {
        DeviceList deviceList;

        DevicesEvent(DeviceList deviceList) {
            this.deviceList = deviceList;
        }

        public DeviceList getDeviceList() {
            return deviceList;
        }
    }

    /**
     * succeeded is true for a 2xx response with a body, false for an error response, a failed call
     * or an unreadable body, and null when the token refresh failed.
     */
    public static class ControlResultEvent {
        Boolean succeeded;

        ControlResultEvent(Boolean succeeded) {
            this.succeeded = succeeded;
        }

        public Boolean getSucceeded() {
            return succeeded;
        }
    }


}
