/*
 * Gson response for a session request, pairing numeric result and error codes with the nested data
 * that holds the session token.
 */
package com.garmeto.garmeto.api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionResponse {

    @SerializedName("result")
    @Expose
    private Integer result;
    @SerializedName("error")
    @Expose
    private Integer error;
    /**
     * Null when the response has no "data" object, so the token must be read through a null check.
     */
    @SerializedName("data")
    @Expose
    private SessionData data;

    /**
     * Constructor.
     */
    public SessionResponse() {}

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
    public SessionData getData() {
        return data;
    }

}
