/*
 * Gson target for the help list JSON: its questions array maps to Question objects, and the list
 * stays null when the key is absent.
 */
package com.renlelio.launcher.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HelpList {

    @SerializedName("questions")
    public List<Question> questions;

    public List<Question> getQuestions() {
        return questions;
    }
}
