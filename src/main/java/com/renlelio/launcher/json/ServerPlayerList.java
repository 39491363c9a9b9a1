/*
 * Wraps the JSON array under "servers" as a list of ServerPlayer entries for Gson, and the field
 * stays null if that key is absent.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class ServerPlayerList {

    @SerializedName("servers")
    public List<ServerPlayer> servers;


    public List<ServerPlayer> getServers() {
        return servers;
    }

    public void setServers(List<ServerPlayer> servers) {
        this.servers = servers;
    }


}
