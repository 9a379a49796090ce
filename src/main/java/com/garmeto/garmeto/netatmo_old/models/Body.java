package com.garmeto.garmeto.netatmo_old.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of the getthermostatsdata reply; the API calls the stations "devices".
 */
public class Body {

    @Expose
    @SerializedName("devices")
    private List<Station> stations = new ArrayList<>();

    public List<Station> getStations() {
        return stations;
    }
}
