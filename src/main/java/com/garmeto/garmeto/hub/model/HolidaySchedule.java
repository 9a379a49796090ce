/*
 * Gson-mapped holiday schedule entry with a schedule item count and the flag from the
 * isHolidayActivated key. The setter changes the flag only on this local object.
 */
package com.garmeto.garmeto.hub.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for holiday schedule object.
 */

public class HolidaySchedule {

    @Expose
    @SerializedName("holiday-schedule-size")
    private Integer size;

    @Expose
    @SerializedName("isHolidayActivated")
    private Boolean holidayActivated;



    public Integer getSize() {
        return size;
    }

    public void setHolidayActivated(Boolean activated) {
        holidayActivated = activated;
    }

    public Boolean getHolidayActivated() {
        return holidayActivated;
    }





}
