package com.garmeto.garmeto.registration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for the phone details response: the result of a device registration
 * and the mobile token issued for it, wrapped under "PhoneDetails".
 */

public class PhoneDetailsHolder {

    @Expose
    @SerializedName("PhoneDetails")
    private PhoneDetails phoneDetails;

    public PhoneDetails getPhoneDetails() {
        return phoneDetails;
    }

    public static class PhoneDetails {

        @Expose
        @SerializedName("result")
        private String result;

        @Expose
        @SerializedName("mobileToken")
        private String mobileToken;

        public String getResult() {
            return result;
        }

        public String getMobileToken() {
            return mobileToken;
        }
    }
}
