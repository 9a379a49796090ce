package com.garmeto.garmeto.model.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This is the data model for a Sengled control request: the device and the properties to change.
 */

public class DeviceRequest {

    @Expose
    @SerializedName("deviceId")
    private String deviceId;

    @Expose
    @SerializedName("product")
    private String product;

    @Expose
    @SerializedName("propertyList")
    private List<Property> propertyList;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setPropertyList(List<Property> propertyList) {
        this.propertyList = propertyList;
    }
}
