/*
 * Top-level push payload, in which Gson nests the single Message under the "message" key when
 * writing or reading it.
 */
package com.renlelio.launcher.json.push;

import com.google.gson.annotations.SerializedName;

public class FcmPush {

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    @SerializedName("message")
    public Message message;

}
