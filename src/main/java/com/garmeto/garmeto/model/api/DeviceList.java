package com.garmeto.garmeto.model.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This is the data model for the Sengled queryAll reply.
 */

public class DeviceList {

    @Expose
    @SerializedName("devices")
    private List<Device> devices;

    public List<Device> getDevices() {
        return devices;
    }
}
