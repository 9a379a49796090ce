/*
 * Gson model for a product's additional properties, where only the "_thumbnail" entry is mapped,
 * to an Image.
 */
package com.garmeto.garmeto.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdditionalProperties {

    @Expose
    @SerializedName("_thumbnail")
    private Image thumbnail;

    /**
     *
     * @return
     * The thumbnail
     */
    public Image getThumbnail() {
        return thumbnail;
    }
}
