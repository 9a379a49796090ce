/*
 * Read-only Gson model of a stream reply: a temporary token and the stream path. The stream path
 * uses the same stream-path key as HubSubscription.
 */
package com.garmeto.garmeto.model.subscription;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for streaming info object.
 */

public class StreamInfo {
    @Expose
    @SerializedName("tempToken")
    private String tempToken;

    @Expose
    @SerializedName("stream-path")
    private String streamPath;

    public String getTempToken() {
        return tempToken;
    }

    public String getStreamPath() {
        return streamPath;
    }
}
