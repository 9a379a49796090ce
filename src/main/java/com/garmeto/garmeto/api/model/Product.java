/*
 * Gson model of a product whose two descriptions and additional properties, which hold the
 * thumbnail, are readable through getters. Each getter returns null when its field is missing from
 * the JSON.
 */
package com.garmeto.garmeto.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Product {

    @Expose
    @SerializedName("short_description")
    private String shortDescription;
    @Expose
    @SerializedName("long_description")
    private String longDescription;
    @Expose
    @SerializedName("additional_properties")
    private AdditionalProperties additionalProperties;
    /**
     * These lists are typed as Object, so Gson fills them with generic maps, lists, strings,
     * doubles or booleans, and this class offers no getter for any of them.
     */
    @Expose
    @SerializedName("behaviors")
    private List<Object> behaviors = null;
    @Expose
    @SerializedName("tags")
    private List<Object> tags = null;
    @Expose
    @SerializedName("geo_country_list")
    private List<Object> geoCountryList = null;
    @Expose
    @SerializedName("skus")
    private List<Object> skus = null;
    @Expose
    @SerializedName("valid_for_tags")
    private List<Object> validForTags = null;


    /**
     *
     * @return
     * The shortDescription
     */
    public String getShortDescription() {
        return shortDescription;
    }

    /**
     *
     * @return
     * The longDescription
     */
    public String getLongDescription() {
        return longDescription;
    }

    /**
     *
     * @return
     * The additionalProperties
     */
    public AdditionalProperties getAdditionalProperties() {
        return additionalProperties;
    }

}
