package com.garmeto.garmeto.netatmo_old.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The setthermpoint reply; status is "ok" on success.
 */
public class StatusResponse {

    @Expose
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
