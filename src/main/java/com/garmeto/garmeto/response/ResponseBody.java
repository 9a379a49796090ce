package com.garmeto.garmeto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for the hub's scene activation response object.
 */

public class ResponseBody {

    /**
     * "success", or the hub's error text.
     */
    @Expose
    @SerializedName("response")
    private String response;

    public String getResponse() {
        return response;
    }
}
