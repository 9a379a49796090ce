package com.garmeto.garmeto.model.subscription;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the data model for mobile numbers list object.
 */

public class MobileNumberList {

    /**
     * Wraps the array under "MobileNumbers"; it starts empty so a missing key gives no null.
     */
    @Expose
    @SerializedName("MobileNumbers")
    private List<MobileNumbers> mobileNumbers = new ArrayList<>();

    public List<MobileNumbers> getMobileNumbers() {
        return mobileNumbers;
    }
}
