package com.garmeto.garmeto.hub.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for the request that starts a camera stream. The hub answers "ready".
 */

public class LiveViewRequest {

    @Expose
    @SerializedName("task")
    private String task;

    @Expose
    @SerializedName("camera")
    private CameraIdBody camera;

    /**
     * @param camera
     */
    public LiveViewRequest(CameraIdBody camera) {
        // A fixed task name sent on the wire.
        this.task = "live-view-request";
        this.camera = camera;
    }
}
