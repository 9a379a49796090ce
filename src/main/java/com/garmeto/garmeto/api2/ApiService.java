package com.garmeto.garmeto.api2;

import okhttp3.ResponseBody;

import com.garmeto.garmeto.model.subscription.LoginRequest;
import com.garmeto.garmeto.model.subscription.StreamInfo;
import com.garmeto.garmeto.model.subscription.TokenRequest;
import com.garmeto.garmeto.registration.DeviceRegistration;
import com.garmeto.garmeto.registration.HubLogin;
import com.garmeto.garmeto.registration.PhoneDetailsHolder;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Paths have no leading "/", so they resolve under the base URL's path rather than the host root.
 */
public interface ApiService
{
    /**
     * Returns Login Response
     *
     * @param requestBody that contains login data
     * @return the call for the login response.
     */
    @POST("login.php")
    Call<ResponseBody> login(@Body LoginRequest requestBody);

    /**
     * Returns Phone Details
     *
     * @param requestBody that contains the device registration
     * @return the call for the phone details.
     */
    @POST("PhoneDetails.php")
    Call<PhoneDetailsHolder> getPhoneDetails(@Body DeviceRegistration requestBody);

    /**
     * Returns Mobile Numbers
     *
     * @param requestBody that contains the hub login
     * @return the call for the mobile numbers response.
     */
    @POST("RetrieveMobileNumbers.php")
    Call<ResponseBody> retrieveMobileNumbers(@Body HubLogin requestBody);

    /**
     * Returns the multisite stream info
     *
     * @param requestBody that contains the token
     * @return the call for the {@link StreamInfo}.
     */
    @POST("multisite.php")
    Call<StreamInfo> postMultisite(@Body TokenRequest requestBody);
}
