/*
 * Gson-mapped light with an id, a name, and string-valued state, brightness and colour. The
 * setters for state, brightness and colour change only this object, and id and name can only be
 * read after parsing. All values stay strings, so callers must parse any numeric brightness or
 * colour themselves.
 */
package com.garmeto.garmeto.hub.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for hue object.
 */

public class HueLight {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("brightness")
    private String brightness;

    @Expose
    @SerializedName("color")
    private String color;

    public String getBrightness() {
        return brightness;
    }

    public void setBrightness(String brightness) {
        this.brightness = brightness;
    }

    public String getId() {
        return this.id;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getName() {

        return this.name;
    }

    public String getState() {
        return state;
    }
}
