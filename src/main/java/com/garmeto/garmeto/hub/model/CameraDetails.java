package com.garmeto.garmeto.hub.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for camera
 */


public class CameraDetails {

    @Expose
    @SerializedName("camera_title")
    public String title;


    /**
     * Held as text; hasActiveCamera counts a camera only when this equals "true", ignoring case.
     */
    @Expose
    @SerializedName("camera_operational")
    public String operational;


}
