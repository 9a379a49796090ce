/*
 * Outgoing login body that Gson turns into JSON. The caller fills the email, PIN,
 * requestMobileToken value and IMEI through setters. There are no getters, so the object is built
 * only to be serialized.
 */
package com.garmeto.garmeto.model.subscription;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for login request object.
 */

public class LoginRequest {

    @Expose
    @SerializedName("emailId")
    private String emailId;

    @Expose
    @SerializedName("loginPin")
    private String loginPin;

    @Expose
    @SerializedName("requestMobileToken")
    private String requestMobileToken;

    @Expose
    @SerializedName("IMEI")
    private String imei;

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setLoginPin(String loginPin) {
        this.loginPin = loginPin;
    }

    public void setRequestMobileToken(String requestMobileToken) {
        this.requestMobileToken = requestMobileToken;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
