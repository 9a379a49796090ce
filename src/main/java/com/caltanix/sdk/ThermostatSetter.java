/*
 * Writes single thermostat fields to the shared database reference: each setter builds the path of
 * one key under the device and sets its value there. Only setHVACMode reports the outcome, through
 * a NestCompletionListener; the temperature setters send the write and return at once, with no
 * result given back.
 */
package com.caltanix.sdk;

import com.firebase.client.Firebase;

/**
 * Allows for updates to Thermostat values.
 */
public class ThermostatSetter {
    /**
     * The same root reference that NestAPI holds, so these writes go over the connection it
     * authenticated.
     */
    private final Firebase mFirebaseRef;

    ThermostatSetter(Firebase firebaseRef) {
        mFirebaseRef = firebaseRef;
    }

    /**
     * Joins the segments devices, thermostats, deviceId and subKey to address one field of one
     * thermostat.
     */
    private static String getPath(String deviceId, String subKey) {
        // For deviceId abc and subKey hvac_mode this yields devices/thermostats/abc/hvac_mode;
        // PathBuilder puts no slash before the first segment.
        return new Utils.PathBuilder()
                .append("devices")
                .append("thermostats")
                .append(deviceId)
                .append(subKey)
                .build();
    }

    /**
     * The value is written as given; nothing here rounds it to the 0.5 steps of the Celsius scale.
     */
    public void setTargetTemperatureC(String deviceId, double temperature) {
        mFirebaseRef.child(getPath(deviceId, "target_temperature_c")).setValue(temperature);
    }

    public void setTargetTemperatureF(String deviceId, long temperature) {
        mFirebaseRef.child(getPath(deviceId, "target_temperature_f")).setValue(temperature);
    }

    public void setTargetTemperatureLowC(String deviceId, double temperature) {
        mFirebaseRef.child(getPath(deviceId, "target_temperature_low_c")).setValue(temperature);
    }

    public void setTargetTemperatureLowF(String deviceId, long temperature) {
        mFirebaseRef.child(getPath(deviceId, "target_temperature_low_f")).setValue(temperature);
    }

    public void setTargetTemperatureHighC(String deviceId, double temperature) {
        mFirebaseRef.child(getPath(deviceId, "target_temperature_high_c")).setValue(temperature);
    }

    public void setTargetTemperatureHighF(String deviceId, long temperature) {
        mFirebaseRef.child(getPath(deviceId, "target_temperature_high_f")).setValue(temperature);
    }

    /**
     * Change the HVAC mode ("heat", "cool", "heat-cool" or "off") of this Thermostat.
     */
    public void setHVACMode(String deviceId, String mode, CompletionListener listener) {
        mFirebaseRef.child(getPath(deviceId, "hvac_mode")).setValue(mode, new NestCompletionListener(listener));
    }
}
