package com.garmeto.garmeto.hub.messages;

import com.garmeto.garmeto.hub.model.ZoneDetails;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This is the data model for the system status carried by a hub "update" message: "Armed" with
 * the armed zones, or "Disarmed".
 */

public class StatusResponse {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("zones")
    private List<ZoneDetails> zones;

    public String getStatus() {
        return status;
    }

    public List<ZoneDetails> getZones() {
        return zones;
    }
}
