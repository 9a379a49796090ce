package com.garmeto.garmeto.hub.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for one zone in an arm request. The keys are those of
 * hub.model.ZoneDetails; the state is sent as its decimal string.
 */

public class ZoneEntry {

    @Expose
    @SerializedName("ZoneName")
    private String zoneName;

    @Expose
    @SerializedName("ZoneState")
    private String zoneState;

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public void setZoneState(String zoneState) {
        this.zoneState = zoneState;
    }
}
