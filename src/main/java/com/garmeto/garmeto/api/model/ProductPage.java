/*
 * Gson model of one page of products: content holds the Product entries, and sort is kept as
 * untyped objects.
 */
package com.garmeto.garmeto.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductPage {

    @Expose
    @SerializedName("content")
    private List<Product> content = null;
    @Expose
    @SerializedName("sort")
    private List<Object> sort = null;

    /**
     *
     * @return
     * The content
     */
    public List<Product> getContent() {
        // Returns null when the JSON has no "content" array, so callers check for null before
        // iterating.
        return content;
    }
}
