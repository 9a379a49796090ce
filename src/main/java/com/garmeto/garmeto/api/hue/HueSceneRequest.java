/*
 * Gson request body that selects a Hue scene by mood id and name, sent with the mobile token under
 * the fixed task name.
 */
package com.garmeto.garmeto.api.hue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HueSceneRequest {

    @SerializedName("task")
    @Expose
    private String task;
    @SerializedName("mobileToken")
    @Expose
    private String mobileToken;
    @SerializedName("mood-id")
    @Expose
    private String moodId;
    @SerializedName("mood-name")
    @Expose
    private String moodName;

    /**
     * Constructor.
     */
    public HueSceneRequest() {}

    /**
     * @param mobileToken
     * @param moodId
     * @param moodName
     */
    public HueSceneRequest(String mobileToken,
                           String moodId,
                           String moodName) {
        super();
        // The task name is set only here, so an instance built with the no-argument constructor
        // serializes without a task.
        this.task = "philips-hue-scene";
        this.mobileToken = mobileToken;
        this.moodId = moodId;
        this.moodName = moodName;
    }

}
