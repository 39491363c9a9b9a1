/*
 * Gson model of one downloadable archive entry with its id, name, url and int version. The getters
 * only return the parsed fields, and missing ints come out as 0.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the zip list; id is the entry's index in that list.
 */
public class ZipUrl {

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("url")
    public String url;

    @SerializedName("version")
    public int version;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }
}
