/*
 * Outgoing request body with a hub token and a mobile token, set through setters and serialized by
 * Gson. It has no getters, so it is only written out.
 */
package com.garmeto.garmeto.model.subscription;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for token request object.
 */

public class TokenRequest {
    @Expose
    @SerializedName("hubToken")
    private String hubToken;

    @Expose
    @SerializedName("mobileToken")
    private String mobileToken;

    public void setHubToken(String hubToken) {
        this.hubToken = hubToken;
    }

    public void setMobileToken(String mobileToken) {
        this.mobileToken = mobileToken;
    }
}
