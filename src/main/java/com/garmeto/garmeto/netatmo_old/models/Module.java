package com.garmeto.garmeto.netatmo_old.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A thermostat module with its measured values and its setpoint.
 */
public class Module {

    @Expose
    @SerializedName("_id")
    private String moduleId;

    /**
     * Epoch seconds.
     */
    @Expose
    @SerializedName("last_therm_seen")
    private long lastThermSeen;

    @Expose
    @SerializedName("measured")
    private Measured measured;

    /**
     * Null when the reply has no setpoint object.
     */
    @Expose
    @SerializedName("setpoint")
    private Setpoint setpoint;

    public String getModuleId() {
        return moduleId;
    }

    public long getLastThermSeen() {
        return lastThermSeen;
    }

    public Measured getMeasured() {
        return measured;
    }

    public Setpoint getSetpoint() {
        return setpoint;
    }
}
