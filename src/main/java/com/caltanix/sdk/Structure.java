/*
 * Models one structure: Jackson fills the four fields from the JSON keys named in the annotations
 * and skips any other key. Parcelable lets the object pass between Android components, with
 * writeToParcel and the Parcel constructor handling the same four values in the same order.
 */
package com.caltanix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * A Nest structure (a site), read from structures/<structure_id>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Structure implements Parcelable {

    @JsonProperty("structure_id")
    private String structureId;

    @JsonProperty("name")
    private String name;

    /**
     * "home", "away" or "auto-away".
     */
    @JsonProperty("away")
    private String away;

    /**
     * Device ids of the structure's thermostats; null when it has none.
     */
    @JsonProperty("thermostats")
    private ArrayList<String> thermostats;

    /**
     * Jackson builds the object through this no-argument constructor before it sets the fields.
     */
    public Structure() {
    }

    /**
     * Reads in the exact order that writeToParcel writes, so reordering either side shifts every
     * later value.
     */
    protected Structure(Parcel in) {
        structureId = in.readString();
        name = in.readString();
        away = in.readString();
        // A null list written by writeStringList comes back as null here, so the null-when-none
        // meaning of thermostats survives the parcel.
        thermostats = in.createStringArrayList();
    }

    public static final Creator<Structure> CREATOR = new Creator<Structure>() {
        @Override
        public Structure createFromParcel(Parcel in) {
            return new Structure(in);
        }

        @Override
        public Structure[] newArray(int size) {
            return new Structure[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(structureId);
        dest.writeString(name);
        dest.writeString(away);
        dest.writeStringList(thermostats);
    }

    public String getStructureId() {
        return structureId;
    }

    public String getName() {
        return name;
    }

    public String getAway() {
        return away;
    }

    public ArrayList<String> getThermostats() {
        return thermostats;
    }
}
