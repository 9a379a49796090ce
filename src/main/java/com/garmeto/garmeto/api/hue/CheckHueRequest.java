/*
 * Gson request body that asks for a Philips Hue check, carrying only a fixed task name and the
 * mobile token.
 */
package com.garmeto.garmeto.api.hue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckHueRequest {

    @SerializedName("task")
    @Expose
    private String task;
    @SerializedName("mobileToken")
    @Expose
    private String mobileToken;

    /**
     * Constructor.
     */
    public CheckHueRequest() {}

    /**
     * @param mobileToken
     */
    public CheckHueRequest(String mobileToken) {
        super();
        // The task is fixed here; the no-argument constructor leaves both fields null.
        this.task = "check-philips-hue";
        this.mobileToken = mobileToken;
    }

}
