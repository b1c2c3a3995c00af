package com.calnovo.epg.model.target;

/**
 * Sends a broadcast: its action, the package it goes to (none for all) and a text extra "data".
 */
public class TargetSendBroadcast {
    private String action;
    private String packageName;
    private String data;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
