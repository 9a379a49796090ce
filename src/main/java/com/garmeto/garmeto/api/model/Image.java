/*
 * Gson model of an image that keeps only its url, which is null when the JSON has no url.
 */
package com.garmeto.garmeto.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Image {

    @Expose
    @SerializedName("url")
    private String url;

    /**
     *
     * @return
     * The url
     */
    public String getUrl() {
        return url;
    }
}
