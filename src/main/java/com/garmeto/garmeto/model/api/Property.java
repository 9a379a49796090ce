package com.garmeto.garmeto.model.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for one Sengled device property: its name and its value as a string.
 */

public class Property {

    @Expose
    @SerializedName("property")
    private String property;

    @Expose
    @SerializedName("value")
    private String value;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
