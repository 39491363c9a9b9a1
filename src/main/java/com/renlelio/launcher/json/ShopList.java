/*
 * Gson target for a JSON object whose "buy" key holds an array of Shop entries, exposed as a list.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShopList {

    @SerializedName("buy")
    public List<Shop> buy;

    public List<Shop> getBuy() {
        return buy;
    }

    public void setBuy(List<Shop> buy) {
        this.buy = buy;
    }
}
