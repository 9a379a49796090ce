/*
 * Read-only Gson model holding up to five mobile numbers and five country codes, one entry of the
 * list inside MobileNumberList. Numbers are declared first and codes after them, but they pair by
 * index suffix, so MobileNumber3 goes with CountryCode3. Gson matches fields by key name, so their
 * order in the class has no effect on parsing.
 */
package com.garmeto.garmeto.model.subscription;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for mobile number object
 */

public class MobileNumbers {

    @Expose
    @SerializedName("MobileNumber1")
    private String mobileNumber1;

    @Expose
    @SerializedName("MobileNumber2")
    private String mobileNumber2;

    @Expose
    @SerializedName("MobileNumber3")
    private String mobileNumber3;
    @Expose
    @SerializedName("MobileNumber4")
    private String mobileNumber4;

    @Expose
    @SerializedName("MobileNumber5")
    private String mobileNumber5;



    /**
     * Country codes are strings, and a slot missing from the JSON stays null. Callers that join a
     * code to its number should therefore check both before joining them.
     */
    @Expose
    @SerializedName("CountryCode1")
    private String countryCode1;

    @Expose
    @SerializedName("CountryCode2")
    private String countryCode2;

    @Expose
    @SerializedName("CountryCode3")
    private String countryCode3;
    @Expose
    @SerializedName("CountryCode4")
    private String countryCode4;

    @Expose
    @SerializedName("CountryCode5")
    private String countryCode5;


    public String getMobileNumber1() {
        return mobileNumber1;
    }

    public String getMobileNumber2() {
        return mobileNumber2;
    }

    public String getMobileNumber3() {
        return mobileNumber3;
    }

    public String getMobileNumber4() {
        return mobileNumber4;
    }

    public String getMobileNumber5() {
        return mobileNumber5;
    }



    public String getCountryCode1() {
        return countryCode1;
    }

    public String getCountryCode2() {
        return countryCode2;
    }

    public String getCountryCode3() {
        return countryCode3;
    }
    public String getCountryCode4() {
        return countryCode4;
    }

    public String getCountryCode5() {
        return countryCode5;
    }

}
