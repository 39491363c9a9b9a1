/*
 * Gson model holding one int read from the JSON key x, which is 0 when the key is absent.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

public class ShopDouble {

    @SerializedName("x")
    public int x;

    public int getX() {
        return x;
    }
}
