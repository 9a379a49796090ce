/*
 * Gson response for a device list, holding a numeric result and error code beside the list of
 * device statuses.
 */
package com.garmeto.garmeto.api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DevicesResponse
{
    @SerializedName("result")
    @Expose
    private Integer result;
    @SerializedName("error")
    @Expose
    private Integer error;
    /**
     * Null, not empty, when the JSON has no "datas" key, so iterating needs a null check.
     */
    @SerializedName("datas")
    @Expose
    private List<DeviceStatus> datas = null;

    /**
     * No args constructor for use in serialization
     *
     */
    public DevicesResponse() {
    }

    public Integer getResult() {
        return result;
    }

    public Integer getError() {
        return error;
    }

    public List<DeviceStatus> getDatas() {
        return datas;
    }

}
