/*
 * Holds a ping and a player count bound by Gson from the JSON keys "ping" and "players"; toString
 * prints ping 40 with 3 players as "ping:40 pl 3".
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ServerPlayer {

    @SerializedName("ping")
    public int ping;

    @SerializedName("players")
    public int players;

    @Override
    public String toString() {

        return "ping:" + ping + " pl " + players;

    }


    public int getPlayers() {
        return players;
    }

    public int getPing() {

        return ping;
    }


    public void setPing(int ping) {
        this.ping = ping;
    }


    public void setPlayers(int players) {
        this.players = players;
    }

}
