/*
 * Declares the Retrofit endpoints: a form-encoded POST that trades a refresh token for a new
 * access token, a GET for thermostat data and three GET variants of setthermpoint. The data and
 * setpoint calls send the access token as a query parameter, not as a header. The paths begin with
 * a slash, so Retrofit resolves them from the host root of the base URL.
 */
package com.garmeto.garmeto.netatmo_old;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import com.garmeto.garmeto.netatmo_old.models.ApiResponse;
import com.garmeto.garmeto.netatmo_old.models.StatusResponse;
import com.garmeto.garmeto.netatmo_old.models.auth.AccessToken;

public interface NetatmoApi {

    @FormUrlEncoded
    @POST("/oauth2/token")
    Call<AccessToken> requestAccessToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken
        );

    @GET("/api/getthermostatsdata")
    Call<ApiResponse> getThermostatsData(
            @Query("access_token") String access_token
    );

    @GET("/api/setthermpoint")
    Call<StatusResponse> setThermPoint(
            @Query("access_token") String access_token,
            @Query("device_id") String device_id,
            @Query("module_id") String module_id,
            @Query("setpoint_mode") String setpoint_mode,
            @Query("setpoint_temp") double setpoint_temp
    );

    /**
     * Differs from setThermPoint only in also sending setpoint_endtime, while setThermPointMode
     * below sends the mode alone; NetatmoClient picks among the three by which optional values are
     * null.
     */
    @GET("/api/setthermpoint")
    Call<StatusResponse> setThermPointWithEndtime(
            @Query("access_token") String access_token,
            @Query("device_id") String device_id,
            @Query("module_id") String module_id,
            @Query("setpoint_mode") String setpoint_mode,
            @Query("setpoint_endtime") long setpoint_endtime,
            @Query("setpoint_temp") double setpoint_temp
    );

    @GET("/api/setthermpoint")
    Call<StatusResponse> setThermPointMode(
            @Query("access_token") String access_token,
            @Query("device_id") String device_id,
            @Query("module_id") String module_id,
            @Query("setpoint_mode") String setpoint_mode
    );
}
