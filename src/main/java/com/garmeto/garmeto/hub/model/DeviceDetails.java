/*
 * Holds one device entry read by Gson and orders devices by their numeric family value, so a list
 * of them can be sorted with Collections.sort. compareTo casts its argument to DeviceDetails and
 * hands it to compareFamily.
 */
package com.garmeto.garmeto.hub.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This file contains the data model for device object.
 */

public class DeviceDetails implements Comparable {


    @Expose
    @SerializedName("device_id")
    private String id;

    @Expose
    @SerializedName("device_name")
    private String name;

    @Expose
    @SerializedName("device_status")
    private String status;

    @Expose
    @SerializedName("device_family")
    private String family;

    /**
     * Parses both family strings as integers and subtracts them, so family 3 against family 5
     * gives -2. A non-numeric family throws NumberFormatException.
     */
    public int compareFamily(DeviceDetails another) {
        int value = Integer.parseInt(another.getFamily());
        return (Integer.parseInt(this.family) - value);
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // An empty status is stored as "0", so callers never read back an empty string from this
        // setter.
        if (status.equalsIgnoreCase(""))
            this.status = "0";
        else
            this.status = status;
    }

    public String getFamily() {
        return family;
    }


    public String getId() {
        return id;
    }

    @Override
    public int compareTo(Object another) {
        DeviceDetails anotherDevice = (DeviceDetails) another;

        return this.compareFamily(anotherDevice);
    }

    public String getName() {
        return name;
    }


}
