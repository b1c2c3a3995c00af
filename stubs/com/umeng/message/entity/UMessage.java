package com.umeng.message.entity;

import org.json.JSONObject;

/** Stand-in for the Umeng push SDK's message: the title, text and custom payload of a JSON message. */
public class UMessage {
    public String title;
    public String text;
    public String custom;

    public UMessage(JSONObject json) {
        title = json.optString("title");
        text = json.optString("text");
        custom = json.optString("custom");
    }
}
