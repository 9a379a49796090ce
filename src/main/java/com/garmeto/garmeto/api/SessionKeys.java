/*
 * Key names for a session's account email, access token and expiry time.
 */
package com.garmeto.garmeto.api;

public class SessionKeys {
    public static String accountEmailKey = "AccountEmail";
    public static String accessTokenKey = "AccessToken";
    public static String expiryTimeKey = "ExpiryTime";
}
