/*
 * Holds a module's measured and setpoint temperatures as Gson reads them from the reply.
 */
package com.garmeto.garmeto.netatmo_old.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A module's measured temperature and the setpoint temperature in effect.
 */
public class Measured {

    @Expose
    @SerializedName("temperature")
    private double currentTemp;

    /**
     * A missing setpoint_temp leaves this primitive double at 0.0, not null.
     */
    @Expose
    @SerializedName("setpoint_temp")
    private double programTemp;

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getProgramTemp() {
        return programTemp;
    }
}
