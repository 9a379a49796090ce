package com.garmeto.garmeto.netatmo_old;

import c.b.f;
import c.b.o;
import c.b.t;

import com.garmeto.garmeto.netatmo_old.models.ApiResponse;
import com.garmeto.garmeto.netatmo_old.models.StatusResponse;
import com.garmeto.garmeto.netatmo_old.models.auth.AccessToken;

public interface NetatmoApi {

    /**
     * Token refresh is a form-encoded POST, with the four fields sent in the body.
     */
    @c.b.e
    @o(a = "/oauth2/token")
    c.b_2<AccessToken> requestAccessToken(
            @c.b.c_2(a = "client_id") String clientId,
            @c.b.c_2(a = "client_secret") String clientSecret,
            @c.b.c_2(a = "grant_type") String grantType,
            @c.b.c_2(a = "refresh_token") String refreshToken
        );

    /**
     * The remaining calls are GETs that send the token and settings as query parameters.
     */
    @f(a = "/api/getthermostatsdata")
    c.b_2<ApiResponse> getThermostatsData(
            @t(a = "access_token") String access_token
    );

    /**
     * Three variants of one endpoint, differing only in which optional parameters are sent:
     * temperature alone, end time plus temperature, or mode alone.
     */
    @f(a = "/api/setthermpoint")
    c.b_2<StatusResponse> setThermPoint(
            @t(a = "access_token") String access_token,
            @t(a = "device_id") String device_id,
            @t(a = "module_id") String module_id,
            @t(a = "setpoint_mode") String setpoint_mode,
            @t(a = "setpoint_temp") double setpoint_temp
    );

    /**
     * setpoint_endtime is passed through as given. The time picker in this package produces epoch
     * seconds.
     */
    @f(a = "/api/setthermpoint")
    c.b_2<StatusResponse> setThermPointWithEndtime(
            @t(a = "access_token") String access_token,
            @t(a = "device_id") String device_id,
            @t(a = "module_id") String module_id,
            @t(a = "setpoint_mode") String setpoint_mode,
            @t(a = "setpoint_endtime") long setpoint_endtime,
            @t(a = "setpoint_temp") double setpoint_temp
    );

    @f(a = "/api/setthermpoint")
    c.b_2<StatusResponse> setThermPointMode(
            @t(a = "access_token") String access_token,
            @t(a = "device_id") String device_id,
            @t(a = "module_id") String module_id,
            @t(a = "setpoint_mode") String setpoint_mode
    );
}
