/*
 * Holds one announcement as Gson reads it from JSON, with each field bound to the key named in its
 * @SerializedName annotation, so renaming a Java field keeps the mapping while the annotation
 * stays. The public fields and the getter and setter pairs reach the same storage with no checks,
 * and toString joins all five values on one line.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Announce {

    @SerializedName("status")
    public boolean status;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("background")
    public String background;


    /**
     * The JSON key keeps its underscore, and the accessors follow it as getUrl_link and
     * setUrl_link.
     */
    @SerializedName("url_link")
    public String url_link;


    public boolean isStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getBackground() {
        return background;
    }

    public String getUrl_link() {
        return url_link;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setUrl_link(String url_link) {
        this.url_link = url_link;
    }

    @Override
    public String toString() {

        return status + " " + name + " " + description + "   back=" + background + "    url=" + url_link;
    }
}
