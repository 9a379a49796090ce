/*
 * Declares the Sengled endpoints: listing all devices, posting a control request as a JSON body,
 * and exchanging a refresh token through a form-encoded POST. The leading "/" makes Retrofit
 * resolve each path from the host of the base URL, dropping any path the base URL has.
 */
package com.garmeto.garmeto.sengled;

import com.garmeto.garmeto.model.api.AccessToken;
import com.garmeto.garmeto.model.api.DeviceRequest;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface SengledService {

    @GET("/openapi/api/v1/queryAll")
    Call<ResponseBody> queryAll();

    @POST("/openapi/api/v1/control")
    Call<ResponseBody> control(@Body DeviceRequest deviceRequest);

    @FormUrlEncoded
    @POST("/oauth2/token")
    Call<AccessToken> requestRefreshToken(@Field("client_id") String client_id,
                                          @Field("client_secret") String client_secret,
                                          @Field("grant_type") String grant_type,
                                          @Field("refresh_token") String refresh_token);

}
