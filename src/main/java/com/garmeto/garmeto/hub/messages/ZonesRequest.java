package com.garmeto.garmeto.hub.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This is the data model for the arm and disarm requests. A disarm sets no zones, so Gson omits
 * the "zones" key.
 */

public class ZonesRequest {

    @Expose
    @SerializedName("task")
    private String task;

    @Expose
    @SerializedName("zones")
    private List<ZoneEntry> zoneRequests;

    public void setTask(String task) {
        this.task = task;
    }

    public void setZoneRequests(List<ZoneEntry> zoneRequests) {
        this.zoneRequests = zoneRequests;
    }
}
