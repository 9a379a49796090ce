/*
 * Gson-mapped token reply holding an access token, a refresh token, a value from the expires_in
 * key and a scope list. Only the two tokens and expires_in have getters, and the scope list starts
 * empty.
 */
package com.garmeto.garmeto.hub.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * This is netatmo auth token model
 */

public class OAuthToken {

    @Expose
    @SerializedName("access_token")
    private String accessToken;

    @Expose
    @SerializedName("refresh_token")
    private String refreshToken;

    @Expose
    @SerializedName("expires_in")
    private long expiresIn;

    @Expose
    @SerializedName("scope")
    private List<String> scopes = new ArrayList<>();

    public String getAccessToken() {
        return accessToken;
    }


    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
