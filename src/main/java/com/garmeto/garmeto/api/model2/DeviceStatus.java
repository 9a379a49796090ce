/*
 * One device's status as parsed by Gson: id, name, temperature and set point, where only the two
 * readings can be changed afterwards.
 */
package com.garmeto.garmeto.api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceStatus
{
    @SerializedName("id")
    @Expose
    private Long deviceId;
    @SerializedName("name")
    @Expose
    private String deviceName;
    /**
     * Primitive, so a missing key leaves 0.0 instead of null and cannot be told apart from a real
     * zero reading.
     */
    @SerializedName("temperature")
    @Expose
    private double temperature;
    @SerializedName("setPoint")
    @Expose
    private double setPoint;

    /**
     * No args constructor for use in serialization
     *
     */
    public DeviceStatus() {
    }

    /**
     * Boxed, so null when the JSON has no "id".
     */
    public Long getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getSetPoint() {
        return setPoint;
    }

    public void setSetPoint(double setPoint) {
        this.setPoint = setPoint;
    }
}
