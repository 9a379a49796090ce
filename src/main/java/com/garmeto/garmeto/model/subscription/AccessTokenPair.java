package com.garmeto.garmeto.model.subscription;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for access token pair object.
 */

public class AccessTokenPair {

    /**
     * Key styles differ: "access-token" is hyphenated and "HubToken" capitalized; Gson matches
     * both exactly.
     */
    @Expose
    @SerializedName("access-token")
    private String accessToken;

    @Expose
    @SerializedName("HubToken")
    private String hubToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getHubToken() {
        return hubToken;
    }
}
