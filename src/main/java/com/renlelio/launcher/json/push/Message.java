/*
 * Push message fields for Gson. time_to_live is a primitive long, so it is written as 0 when never
 * set, while unset strings stay null.
 */
package com.renlelio.launcher.json.push;

import com.google.gson.annotations.SerializedName;

public class Message {

    @SerializedName("priority")
    public String priority;

    @SerializedName("to")
    public String to;

    @SerializedName("time_to_live")
    public long time_to_live;


    @SerializedName("notification")
    public Notification notification;
}
