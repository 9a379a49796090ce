package com.garmeto.garmeto.hub.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is the data model for the holiday schedule request and the hub's reply to it. The reply
 * has the same task and tells the outcome under "success".
 */

public class HolidayModeRequest {

    @Expose
    @SerializedName("task")
    private String task;

    @Expose
    @SerializedName("isHolidayActivated")
    private Boolean holidayActivated;

    /**
     * Left null in a request, so Gson omits it.
     */
    @Expose
    @SerializedName("success")
    private Boolean success;

    /**
     * Constructor for Gson.
     */
    public HolidayModeRequest() {}

    /**
     * @param holidayActivated
     */
    public HolidayModeRequest(boolean holidayActivated) {
        // A fixed task name sent on the wire.
        this.task = "holiday-schedule";
        this.holidayActivated = holidayActivated;
    }

    /**
     * A reply without "success" counts as a failure.
     */
    public boolean isSuccess() {
        return Boolean.TRUE.equals(success);
    }
}
