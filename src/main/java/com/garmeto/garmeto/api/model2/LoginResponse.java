/*
 * Gson response for a login, pairing numeric result and error codes with the nested data that
 * holds the login token.
 */
package com.garmeto.garmeto.api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("result")
    @Expose
    private Integer result;
    @SerializedName("error")
    @Expose
    private Integer error;
    /**
     * Null when the response has no "data" object, so getData().getLoginToken() needs a check.
     */
    @SerializedName("data")
    @Expose
    private LoginData data;

    /**
     * Constructor.
     */
    public LoginResponse() {}

    /**
     * @return the result
     */
    public Integer getResult() {
        return result;
    }

    /**
     * @return the error
     */
    public Integer getError() {
        return error;
    }

    /**
     * @return the data
     */
    public LoginData getData() {
        return data;
    }

}
