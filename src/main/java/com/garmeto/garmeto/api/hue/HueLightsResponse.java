/*
 * Gson response that reads the list of Hue lights from the "philips-hue" JSON key.
 */
package com.garmeto.garmeto.api.hue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.garmeto.garmeto.hub.model.HueLight;

import java.util.List;

public class HueLightsResponse {

    @SerializedName("philips-hue")
    @Expose
    private List<HueLight> hueLights = null;

    /**
     * Constructor.
     */
    public HueLightsResponse() {}

    /**
     * @return the hueLights
     */
    public List<HueLight> getHueLights() {
        // Null, not an empty list, when the JSON has no "philips-hue" key.
        return hueLights;
    }

}
