/*
 * Session payload holding the session token parsed from the "sessionToken" key.
 */
package com.garmeto.garmeto.api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionData {

    @SerializedName("sessionToken")
    @Expose
    private String sessionToken;

    /**
     * Constructor.
     */
    public SessionData() {}

    /**
     * @return the sessionToken
     */
    public String getSessionToken() {
        return sessionToken;
    }

}
