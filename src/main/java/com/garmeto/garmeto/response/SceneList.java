package com.garmeto.garmeto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the data model for the hub's scenes list response object.
 */

public class SceneList {

    @Expose
    @SerializedName("scene-names")
    private List<Scene> sceneNames = new ArrayList<>();

    public List<Scene> getSceneNames() {
        return sceneNames;
    }
}
