package com.garmeto.garmeto.hub.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for the request that switches the stream to another camera. The id is
 * the camera's index in the hub's "camera-details" list. The hub answers "ready-change-cam".
 */

public class CameraChangeRequest {

    @Expose
    @SerializedName("task")
    private String task;

    @Expose
    @SerializedName("camera-id")
    private String cameraId;

    /**
     * @param cameraId
     */
    public CameraChangeRequest(String cameraId) {
        // A fixed task name sent on the wire.
        this.task = "camera-change-request";
        this.cameraId = cameraId;
    }
}
