package com.garmeto.garmeto.hub.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for the request that sets a Z-Wave device: 0/1 for a switch, 0-99 for a
 * dimmer. The keys are those of the hub's "update" reply.
 */

public class DeviceControlRequest {

    @Expose
    @SerializedName("task")
    private String task;

    @Expose
    @SerializedName("zwavenodeid")
    private int nodeId;

    @Expose
    @SerializedName("zwavestate")
    private int state;

    /**
     * @param nodeId
     * @param state
     */
    public DeviceControlRequest(int nodeId, int state) {
        // A fixed task name sent on the wire.
        this.task = "device-control";
        this.nodeId = nodeId;
        this.state = state;
    }
}
