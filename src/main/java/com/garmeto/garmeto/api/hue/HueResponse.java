/*
 * Gson response that holds a single boolean outcome under the "response" key.
 */
package com.garmeto.garmeto.api.hue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HueResponse {

    @SerializedName("response")
    @Expose
    private Boolean response;

    /**
     * Constructor.
     */
    public HueResponse() {}

    /**
     * @return the response
     */
    public Boolean getResponse() {
        // Null rather than false when the JSON has no "response" key.
        return response;
    }

}
