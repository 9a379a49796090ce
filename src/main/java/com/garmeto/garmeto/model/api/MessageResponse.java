package com.garmeto.garmeto.model.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for the message a Sengled control call returns.
 */

public class MessageResponse {

    @Expose
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
