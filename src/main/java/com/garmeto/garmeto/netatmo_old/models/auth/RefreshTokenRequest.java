/*
 * Carries the four form fields of a refresh grant. Only the refresh token varies per request; the
 * other three come from their initializers and have no setters.
 */
package com.garmeto.garmeto.netatmo_old.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The form fields of a refresh_token grant at /oauth2/token.
 */
public class RefreshTokenRequest {

    @Expose
    @SerializedName("client_id")
    private String clientId = "YOUR_CLIENT_ID";

    @Expose
    @SerializedName("client_secret")
    private String clientSecret = "YOUR_CLIENT_SECRET";

    /**
     * Fixed to refresh_token, the OAuth2 grant that trades the stored refresh token for new
     * tokens.
     */
    @Expose
    @SerializedName("grant_type")
    private String grantType = "refresh_token";

    @Expose
    @SerializedName("refresh_token")
    private String refreshToken;

    public RefreshTokenRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
