package com.garmeto.garmeto.hub.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for the camera of a live view request. The id is the camera's index in
 * the hub's "camera-details" list, as a string.
 */

public class CameraIdBody {

    @Expose
    @SerializedName("camera-id")
    private String cameraId;

    /**
     * @param cameraId
     */
    public CameraIdBody(String cameraId) {
        this.cameraId = cameraId;
    }
}
