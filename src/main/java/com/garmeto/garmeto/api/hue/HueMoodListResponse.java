/*
 * Gson response that carries the list of Hue moods together with the boolean result of a Hue
 * check.
 */
package com.garmeto.garmeto.api.hue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HueMoodListResponse {

    /**
     * Starts as an empty list, so it stays empty rather than null when the JSON has no "mood-list"
     * key.
     */
    @SerializedName("mood-list")
    @Expose
    private List<HueMood> moodList = new ArrayList<>();
    @SerializedName("check-hue-response")
    @Expose
    private Boolean checkHueResponse;

    /**
     * Constructor.
     */
    public HueMoodListResponse() {}

    /**
     * @return the HueMoodList
     */
    public List<HueMood> getMoodList() {
        return moodList;
    }

    /**
     * @return the checkHueResponse
     */
    public Boolean getCheckHueResponse() {
        // Boxed, so it is null rather than false when the key is absent.
        return checkHueResponse;
    }

}
