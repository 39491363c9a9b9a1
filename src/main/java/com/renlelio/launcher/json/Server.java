/*
 * Carries one game server's listing as Gson binds it from JSON, mapping each field to the key
 * named in its annotation. Fields are public and also reachable through plain getters and setters
 * that read and write the same storage without checks. toString prints name, address, player
 * counts, ping, status and the password value on one line.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Server {

    @SerializedName("name")
    public String name;

    @Override
    public String toString() {

        return name + " " + ip + ":" + port + " " + online + "/" + maxplayers + " ping=" + ping + " " + status + " " + password;

    }

    @SerializedName("ip")
    public String ip;


    @SerializedName("port")
    public int port;


    @SerializedName("online")
    public int online;


    @SerializedName("maxplayers")
    public int maxplayers;


    @SerializedName("ping")
    public int ping;

    @SerializedName("status")
    public boolean status;

    @SerializedName("password")
    public int password;

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public void setMaxplayers(int maxplayers) {
        this.maxplayers = maxplayers;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getOnline() {
        return online;
    }

    public int getMaxplayers() {
        return maxplayers;
    }

    public int getPing() {
        return ping;
    }

    public boolean isStatus() {

        return status;
    }

    public void setPassword(int password) {
        this.password = password;
    }

    public int getPassword() {

        return password;
    }
}
