/*
 * Holds the hub state that Gson reads from one JSON object: system state, holiday schedules,
 * devices, cameras, zones, and the tokens and lights of connected services. Callers read the lists
 * through getters and ask for two derived facts: whether the system is active and whether any
 * camera reports operational. The list fields start as empty lists, so a freshly constructed
 * instance returns empty lists rather than null.
 */
package com.garmeto.garmeto.hub.model;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the data model for various properties of hub
 */

public class HubParams {

    /**
     * isSystemActive compares this value against 1, and any other value counts as inactive.
     */
    @Expose
    @SerializedName("system-state")
    private int systemState;

    @Expose
    @SerializedName("holiday-schedule")
    private List<HolidaySchedule> holidaySchedules = new ArrayList<>();


    @Expose
    @SerializedName("device-details")
    private List<DeviceDetails> deviceDetails = new ArrayList<>();
    @Expose
    @SerializedName("camera-details")
    private List<CameraDetails> cameraDetails = new ArrayList<>();

    @Expose
    @SerializedName("zones")
    private List<ZoneDetails> zones = new ArrayList<>();

    @Expose
    @SerializedName("nest-token")
    private String nestToken;

    @Expose
    @SerializedName("netatmo-details")
    public List<OAuthToken> netatmoDetails = new ArrayList<>();

    @Expose
    @SerializedName("sengled-expiry-time")
    private String sengledExpiryTime;

    @Expose
    @SerializedName("sengled-access-token")
    private String sengledAccessToken;

    @Expose
    @SerializedName("sengled-refresh-token")
    private String sengledRefreshToken;

    @Expose
    @SerializedName("philips-hue")
    public List<HueLight> philipsHue = new ArrayList<>();

    public List<HolidaySchedule> getHolidaySchedules() {
        return holidaySchedules;
    }

    public void setSystemState(int systemState) {
        this.systemState = systemState;
    }

    public void setZones(List<ZoneDetails> zones) {
        this.zones = zones;
    }

    public List<DeviceDetails> getDeviceDetails() {
        return deviceDetails;
    }

    public void setPhilipsHue(List<HueLight> philipsHue) {
        this.philipsHue = philipsHue;
    }

    public List<CameraDetails> getCameraDetails() {
        return cameraDetails;
    }

    /**
     * Replaces a null or empty token with the literal "NULL" and writes it back into the field.
     * Later calls, and any later serialization of this object, then see "NULL" instead of an empty
     * value.
     */
    public String getNestToken() {
        if ((this.nestToken == null) || (this.nestToken.equalsIgnoreCase(""))) {
            this.nestToken = "NULL";
        }
        return nestToken;
    }

    public List<ZoneDetails> getZones() {
        return zones;
    }

    public List<OAuthToken> getNetatmoDetails() {
        return netatmoDetails;
    }

    public List<HueLight> getPhilipsHue() {
        return philipsHue;
    }

    public int getSystemState() {

        return systemState;
    }

    /**
     * Returns true at the first camera whose operational string equals "true", ignoring case. An
     * empty camera list is logged and gives false, and a list with no such camera also gives
     * false.
     */
    public boolean hasActiveCamera() {
        if (!getCameraDetails().isEmpty()) {
            for (CameraDetails details : getCameraDetails()) {
                if (details.operational.equalsIgnoreCase("true"))
                    return true;
            }
        } else
            Log.d("HUBParams", "getCameraDetails().isEmpty()");
        return false;
    }

/*
* @return true if system is activated or false if deactivated
* */

    public boolean isSystemActive() {
        return getSystemState() == 1;
    }

    public String getSengledExpiryTime() {
        return sengledExpiryTime;
    }

    public String getSengledAccessToken() {
        return sengledAccessToken;
    }

    public String getSengledRefreshToken() {
        return sengledRefreshToken;
    }
}
