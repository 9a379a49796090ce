package com.garmeto.garmeto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for scene object.
 */

public class Scene {

    /**
     * Same key as in the scene activation request.
     */
    @Expose
    @SerializedName("scene-name")
    private String sceneName;

    public String getSceneName() {
        return sceneName;
    }
}
