/*
 * One Hue mood as parsed by Gson from the "mood-id" and "mood-name" keys; it has getters only, so
 * it is read-only once parsed.
 */
package com.garmeto.garmeto.api.hue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HueMood {

    @SerializedName("mood-id")
    @Expose
    private String moodId;
    @SerializedName("mood-name")
    @Expose
    private String moodName;

    /**
     * Constructor.
     */
    public HueMood() {}

    /**
     * @return the moodId
     */
    public String getMoodId() {
        return moodId;
    }

    /**
     * @return the moodName
     */
    public String getMoodName() {
        return moodName;
    }

}
