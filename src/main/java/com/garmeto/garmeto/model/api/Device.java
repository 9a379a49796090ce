package com.garmeto.garmeto.model.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This is the data model for a Sengled device and its properties (name, switch,
 * colorTemperature, brightness).
 */

public class Device {

    @Expose
    @SerializedName("deviceId")
    private String deviceId;

    @Expose
    @SerializedName("product")
    private String product;

    @Expose
    @SerializedName("propertyList")
    private List<Property> propertyList;

    public String getDeviceId() {
        return deviceId;
    }

    public String getProduct() {
        return product;
    }

    public List<Property> getPropertyList() {
        return propertyList;
    }
}
