/*
 * Gson-mapped zone with a name and an integer state. The state can be changed in place through its
 * setter, while the name can only be read.
 */
package com.garmeto.garmeto.hub.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is data model for zone.
 */

public class ZoneDetails {


    @Expose
    @SerializedName("ZoneState")
    private int zoneState;

    @Expose
    @SerializedName("ZoneName")
    private String zoneName;


    public int getZoneState() {
        return zoneState;
    }

    public void setZoneState(int zoneState) {
        this.zoneState = zoneState;
    }

    public String getZoneName() {
        return zoneName;
    }

}
