/*
 * Gson response that carries only a numeric result code under the "result" key.
 */
package com.garmeto.garmeto.api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultResponse {

    @SerializedName("result")
    @Expose
    private Integer result;

    /**
     * Constructor.
     */
    public ResultResponse() {}

    /**
     * @return the result
     */
    public Integer getResult() {
        return result;
    }

}
