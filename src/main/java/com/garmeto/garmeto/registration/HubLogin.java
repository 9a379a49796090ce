package com.garmeto.garmeto.registration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for the hub login object sent to retrieve the mobile numbers registered
 * for a hub.
 */

public class HubLogin {

    @Expose
    @SerializedName("emailId")
    private String emailId;

    @Expose
    @SerializedName("loginPin")
    private String loginPin;

    @Expose
    @SerializedName("hubId")
    private String hubId;

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setLoginPin(String loginPin) {
        this.loginPin = loginPin;
    }

    public void setHubId(String hubId) {
        this.hubId = hubId;
    }
}
