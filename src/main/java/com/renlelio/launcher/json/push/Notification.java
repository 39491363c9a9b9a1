/*
 * Gson model of a push message, mapping title and body to public fields.
 */
package com.renlelio.launcher.json.push;

import com.google.gson.annotations.SerializedName;

public class Notification {

    @SerializedName("title")
    public String title;

    @SerializedName("body")
    public String body;
}
