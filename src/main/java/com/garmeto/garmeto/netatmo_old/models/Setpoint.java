package com.garmeto.garmeto.netatmo_old.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A module's setpoint: the mode (manual, program, away, hg, off, max) and, for manual, its
 * temperature.
 */
public class Setpoint {

    @Expose
    @SerializedName("setpoint_mode")
    private String mode;

    /**
     * 0 when the reply has no setpoint_temp.
     */
    @Expose
    @SerializedName("setpoint_temp")
    private double temperature;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public double getTemperature() {
        return temperature;
    }
}
