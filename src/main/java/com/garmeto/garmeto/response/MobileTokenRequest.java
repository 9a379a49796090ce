package com.garmeto.garmeto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for a hub task request that carries only the mobile token.
 */

public class MobileTokenRequest {

    @Expose
    @SerializedName("task")
    private String task;

    @Expose
    @SerializedName("mobileToken")
    private String mobileToken;

    public void setTask(String task) {
        this.task = task;
    }

    public void setMobileToken(String mobileToken) {
        this.mobileToken = mobileToken;
    }
}
