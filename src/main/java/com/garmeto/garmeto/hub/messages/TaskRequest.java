package com.garmeto.garmeto.hub.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for a hub message that carries only its task, e.g. "ACK", "PRACK" or
 * "logout-request".
 */

public class TaskRequest {

    @Expose
    @SerializedName("task")
    private String task;

    /**
     * @param task
     */
    public TaskRequest(String task) {
        this.task = task;
    }
}
