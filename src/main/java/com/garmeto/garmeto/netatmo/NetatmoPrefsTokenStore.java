/*
 * Keeps OAuth tokens in the app's default SharedPreferences under the keys refresh_token,
 * access_token and expires_at, and supplies the client credentials that the base token store asks
 * for. Reads return null, or 0 for the expiry, until saveTokens has run.
 */
package com.garmeto.garmeto.netatmo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NetatmoPrefsTokenStore extends NetatmoTokenStore {

    Context context;
    SharedPreferences prefs;

    public NetatmoPrefsTokenStore (Context context) {
        super(context);
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected String getClientId() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    protected String getClientSecret() {
        return "YOUR_CLIENT_SECRET";
    }

    @Override
    public String getRefreshToken() {
        return prefs.getString("refresh_token", null);
    }

    @Override
    public String getAccessToken() {
        return prefs.getString("access_token", null);
    }

    @Override
    public long getExpiresAt() {
        return prefs.getLong("expires_at", 0);
    }

    @Override
    public void saveTokens(String refreshToken, String accessToken, long expiresAt) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("refresh_token", refreshToken);
        editor.putString("access_token", accessToken);
        editor.putLong("expires_at", expiresAt);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the getters see the new tokens straight away.
        editor.apply();
    }
}
