/*
 * Login payload holding the login token parsed from the "loginToken" key.
 */
package com.garmeto.garmeto.api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginData {

    @SerializedName("loginToken")
    @Expose
    private String loginToken;

    /**
     * Constructor.
     */
    public LoginData() {}

    /**
     * @return the loginToken
     */
    public String getLoginToken() {
        return loginToken;
    }

}
