package com.garmeto.garmeto.api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TemperatureData {

    /**
     * Boxed types, so a missing value is null rather than 0.0. Unboxing it throws a
     * NullPointerException.
     */
    @SerializedName("temperature")
    @Expose
    private Double temperature;
    @SerializedName("setpoint")
    @Expose
    private Double setpoint;

    /**
     * No args constructor for use in serialization
     *
     */
    public TemperatureData() {
    }

    /**
     * @return the temperature
     */
    public Double getTemperature() {
        return temperature;
    }

    /**
     * @return the setpoint
     */
    public Double getSetpoint() {
        return setpoint;
    }
}
