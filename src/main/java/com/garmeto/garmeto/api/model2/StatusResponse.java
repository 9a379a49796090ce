/*
 * Uses the same result, error and session-data JSON keys as the session response, but has setters
 * and no getters, so its fields are filled in code.
 */
package com.garmeto.garmeto.api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusResponse {
    @SerializedName("result")
    @Expose
    private Integer result;
    @SerializedName("error")
    @Expose
    private Integer error;
    @SerializedName("data")
    @Expose
    private SessionData data;

    public void setData(SessionData data) {
        this.data = data;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public void setError(Integer error) {
        this.error = error;
    }
}
