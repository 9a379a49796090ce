package com.garmeto.garmeto.registration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This is the data model for a list of strings, such as the mobile numbers available for push
 * notifications that are kept in AvailableMobileNumbers.txt.
 */

public class StringList {

    @Expose
    @SerializedName("values")
    private List<String> values;

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
