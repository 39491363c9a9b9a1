/*
 * Gson model of the pay reply, where type decides how info is read; a missing type parses as 0,
 * which is neither kind.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

/**
 * The pay answer: type 2 carries the pay page address in info, type 1 an error text.
 */
public class ShopPay {

    @SerializedName("type")
    public int type;

    @SerializedName("info")
    public String info;

    public int getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }
}
