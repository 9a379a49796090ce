package com.garmeto.garmeto.api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Unlike the other responses, result and error are Long rather than Integer here.
 */
public class TemperatureResponse {

    @SerializedName("result")
    @Expose
    private Long result;
    @SerializedName("error")
    @Expose
    private Long error;
    /**
     * Null when the key is absent, so check it before reading the temperature.
     */
    @SerializedName("data")
    @Expose
    private TemperatureData data;

    /**
     * No args constructor for use in serialization
     *
     */
    public TemperatureResponse() {
    }

    /**
     * @return the result
     */
    public Long getResult() {
        return result;
    }

    /**
     * @return the error
     */
    public Long getError() {
        return error;
    }

    /**
     * @return the data
     */
    public TemperatureData getData() {
        return data;
    }
}
