/*
 * Gson request body that sets one Hue light. The task is fixed, the token, colour and brightness
 * are sent as given, the light id goes out under the JSON key "id", and the boolean-like state
 * text is turned into "ON" or "OFF".
 */
package com.garmeto.garmeto.api.hue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HueLightRequest {

    @SerializedName("task")
    @Expose
    private String task;
    @SerializedName("mobileToken")
    @Expose
    private String mobileToken;
    @SerializedName("id")
    @Expose
    private String lightId;
    @SerializedName("color")
    @Expose
    private String color;
    @SerializedName("brightness")
    @Expose
    private String brightness;
    @SerializedName("state")
    @Expose
    private String state;

    /**
     * Constructor.
     */
    public HueLightRequest() {}

    /**
     * @param mobileToken
     * @param lightId
     * @param color
     * @param brightness
     * @param state
     */
    public HueLightRequest(String mobileToken,
                           String lightId,
                           String color,
                           String brightness,
                           String state) {
        super();
        this.task = "philips-hue";
        this.mobileToken = mobileToken;
        this.lightId = lightId;
        this.color = color;
        this.brightness = brightness;
        // Only a case-insensitive "true" gives "ON"; any other text, such as "1" or "yes", gives
        // "OFF", and a null state throws NullPointerException.
        if (state.equalsIgnoreCase("true")) {
            this.state = "ON";
        } else {
            this.state = "OFF";
        }
    }

}
