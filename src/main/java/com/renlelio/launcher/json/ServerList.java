/*
 * Gson holder for the servers array of a server list JSON; setServers lets code replace the list
 * after parsing.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerList {

    @SerializedName("servers")
    public List<Server> servers;

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }
}
