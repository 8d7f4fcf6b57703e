/*
 * Maps a category record from JSON through Gson, each field bound to its same-named key; the boxed
 * types stay null when a key is absent.
 */
package com.cydeto.Server.Recieve.Cydeto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Category_ {

    @Expose
    @SerializedName("CategoryID")
    public String CategoryID;

    @Expose
    @SerializedName("Color")
    public String Color;

    @Expose
    @SerializedName("CoverImageUrl")
    public String CoverImageUrl;

    @Expose
    @SerializedName("Description")
    public String Description;

    /**
     * Typed Object, so Gson fills it with whatever generic structure the JSON holds, such as a
     * list or a map.
     */
    @Expose
    @SerializedName("HashTags")
    public Object HashTags;

    @Expose
    @SerializedName("IconImageUrl")
    public String IconImageUrl;

    @Expose
    @SerializedName("IsPublicCategory")
    public Boolean IsPublicCategory;

    @Expose
    @SerializedName("IsSelected")
    public Boolean IsSelected;

    @Expose
    @SerializedName("NumberOfAppearances")
    public Integer NumberOfAppearances;

    @Expose
    @SerializedName("TotalFollowers")
    public Integer TotalFollowers;
}
