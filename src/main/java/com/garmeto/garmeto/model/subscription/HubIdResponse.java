package com.garmeto.garmeto.model.subscription;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for get hub id response api.
 */

public class HubIdResponse {

    /**
     * Only the hub id is read; Gson ignores any other response keys.
     */
    @Expose
    @SerializedName("HubId")
    private String hubId;

    public String getHubId() {
        return hubId;
    }
}
