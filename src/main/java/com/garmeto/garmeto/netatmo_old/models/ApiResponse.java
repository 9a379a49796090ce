package com.garmeto.garmeto.netatmo_old.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The getthermostatsdata reply: a status and a body holding the stations.
 */
public class ApiResponse {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("body")
    private Body body;

    public String getStatus() {
        return status;
    }

    public Body getBody() {
        return body;
    }
}
