/*
 * Holds one station that Gson reads from an entry of the reply's devices list, with its id, name,
 * last plug time and modules.
 */
package com.garmeto.garmeto.netatmo_old.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A Netatmo station (the relay) and its thermostat modules.
 */
public class Station {

    @Expose
    @SerializedName("_id")
    private String stationId;

    @Expose
    @SerializedName("station_name")
    private String stationName;

    /**
     * Epoch seconds.
     */
    @Expose
    @SerializedName("last_plug_seen")
    private long lastPlugSeen;

    /**
     * Starts empty, so a reply without a modules key still gives an empty list rather than null.
     */
    @Expose
    @SerializedName("modules")
    private List<Module> modules = new ArrayList<>();

    public String getStationId() {
        return stationId;
    }

    public String getStationName() {
        return stationName;
    }

    public long getLastPlugSeen() {
        return lastPlugSeen;
    }

    public List<Module> getModules() {
        return modules;
    }
}
