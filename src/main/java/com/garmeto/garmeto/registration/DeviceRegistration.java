package com.garmeto.garmeto.registration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for the device registration object: the mobile number chosen for push
 * notifications and the phone it is registered on.
 */

public class DeviceRegistration {

    @Expose
    @SerializedName("mobileNo")
    private String mobileNo;

    @Expose
    @SerializedName("deviceType")
    private String deviceType;

    @Expose
    @SerializedName("IMEI")
    private String imei;

    @Expose
    @SerializedName("pushToken")
    private String pushToken;

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
