/*
 * Gson model of one shop entry with five mapped keys, which the getters return as parsed. price
 * and type are ints, so a missing key leaves 0, which is neither type 1 nor type 2.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

/**
 * A shop item: type 1 is a card with info and image, type 2 a name with a price.
 */
public class Shop {

    @SerializedName("name")
    public String name;

    @SerializedName("info")
    public String info;

    @SerializedName("img")
    public String img;

    @SerializedName("price")
    public int price;

    @SerializedName("type")
    public int type;

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public String getImg() {
        return img;
    }

    public int getPrice() {
        return price;
    }

    public int getType() {
        return type;
    }
}
