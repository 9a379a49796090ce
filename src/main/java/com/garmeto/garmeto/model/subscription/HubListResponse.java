/*
 * Gson model of a hub list reply: a mobile token plus a list of HubInfo entries. The list starts
 * empty, so iterating it on a new instance needs no null check.
 */
package com.garmeto.garmeto.model.subscription;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the data model for get hub list response api.
 */

public class HubListResponse {

    @Expose
    @SerializedName("mobileToken")
    private String mobileToken;

    @Expose
    @SerializedName("hubDetails")
    private List<HubInfo> hubDetails = new ArrayList<>();

    public List<HubInfo> getHubDetails() {
        return hubDetails;
    }

    public String getMobileToken() {
        return mobileToken;
    }
}
