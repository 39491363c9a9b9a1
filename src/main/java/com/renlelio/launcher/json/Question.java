/*
 * Gson model of one help entry, mapping the JSON keys name and description to public fields that
 * the getters return unchanged.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

/**
 * A help page: its title and its HTML.
 */
public class Question {

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
