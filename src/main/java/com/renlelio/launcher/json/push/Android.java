/*
 * Holds the "ttl" and "priority" values for Gson. ttl is a boxed Integer, so it can be null and is
 * then left out when Gson serializes with default settings.
 */
package com.renlelio.launcher.json.push;

import com.google.gson.annotations.SerializedName;

public class Android {

    @SerializedName("ttl")
    public Integer ttl;

    @SerializedName("priority")
    public String priority;


    public String getPriority() {
        return priority;
    }

    public Integer getTtl() {
        return ttl;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setTtl(Integer ttl) {
        this.ttl = ttl;
    }
}
